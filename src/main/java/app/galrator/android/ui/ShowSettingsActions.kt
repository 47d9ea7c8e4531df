/*
 * The show actions of the Shows list's swipe buttons and unsubscribe row: open a show's settings,
 * unsubscribe behind an undo, and disarm the two-tap unsubscribe row after a few seconds.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState
import app.galrator.android.Actions
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.model.Podcast
import kotlinx.coroutines.delay

/** Opens the settings of [podcast]. */
fun openSettings(nav: Nav, podcast: Podcast) {
    nav.push(Screen.ShowSettings(podcast.id))
}

/** Unsubscribes from [podcast], behind an undo. */
fun deletePodcast(podcast: Podcast) {
    Actions.deleteShow(podcast)
}

/** Disarms the unsubscribe row when it has not been tapped again within three seconds. */
suspend fun showSettingsEffect(armed: MutableState<Boolean>) {
    delay(3_000)
    armed.value = false
}
