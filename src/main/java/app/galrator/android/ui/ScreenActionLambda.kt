/*
 * Builds click handlers for show and episode screens. The refresh handler uses the shared
 * `started` flag to skip taps while a check is running. The seek handlers start playback only when
 * the player holds a different episode, so an already loaded episode is just moved to the new
 * position.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState

import app.galrator.android.Actions
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.checkedText
import app.galrator.android.edit.WorkService
import app.galrator.android.model.Chapter
import app.galrator.android.model.Episode
import app.galrator.android.model.Library
import app.galrator.android.model.Scripture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Checks the show for new episodes unless a check is already running, then reports the outcome. */
internal fun ScreenActionLambda(
    scope: CoroutineScope,
    started: MutableState<Boolean>,
    lib: Library,
    id: String,
): () -> Unit = {
    if (!started.value) scope.launch {
        started.value = true
        // `runCatching` keeps a thrown refresh from escaping, so the flag is still cleared at the
        // end.
        val result = runCatching { lib.refresh(id) }
        // A failed check counts as nothing new and one failure.
        val checked = result.getOrDefault(Library.Checked(0, 1, 1))
        Feedback.show(checkedText(checked, Actions.online(GalratorApp.app)))
        // Background work is kicked only after the outcome has been shown.
        WorkService.kick(GalratorApp.app)
        // Clearing the flag lets the next tap start a new check.
        started.value = false
    }
}

/** Plays the episode unless it is already loaded, seeks to the passage and opens the player. */
internal fun passageSeekAction(id: String, episode: Episode, passage: Scripture.Passage, nav: Nav): () -> Unit = {
    if (GalratorApp.player.ui.value.episodeId != id) {
        // Playback has to start before the seek, so the position applies to this episode.
        Actions.play(episode, false)
    }
    GalratorApp.player.seek(passage.start)
    nav.open(Screen.Playing)
}

/** Plays the episode unless it is already loaded, seeks to the chapter and opens the player. */
internal fun chapterSeekAction(id: String, episode: Episode, chapter: Chapter, nav: Nav): () -> Unit = {
    if (GalratorApp.player.ui.value.episodeId != id) {
        Actions.play(episode, false)
    }
    GalratorApp.player.seek(chapter.start)
    nav.open(Screen.Playing)
}
