/*
 * Builds the podcast row's Settings and Delete swipe buttons, and an unsubscribe row that needs
 * two taps.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.galrator.android.Actions
import app.galrator.android.Nav
import app.galrator.android.model.Podcast

@Composable
internal fun HomeScreenSwipeActions(nav: Nav, podcast: Podcast) {
	SwipeButton("Settings", false, SlidersIcon, { openSettings(nav, podcast) })
	Spacer(Modifier.width(6.dp))
	SwipeButton("Delete", true, Icons.Default.Delete, { deletePodcast(podcast) })
}

// Unsubscribing needs a second tap while the row is armed.
@Composable
internal fun HomeScreenUnsubscribeRow(nav: Nav, podcast: Podcast) {
	// Remembered across recompositions, starting false.
	val armed = remember { mutableStateOf(false) }
	// Keyed on the flag, the effect restarts each time it changes but only calls
	// showSettingsEffect when it has just become true.
	LaunchedEffect(armed.value) {
		if (armed.value) {
			showSettingsEffect(armed)
		}
	}
	val label = if (armed.value) "Tap again to unsubscribe" else "Unsubscribe"

	ActionRow(label) {
		// The state object itself is handed over, not its value, so unsubscribe can read and
		// change the flag.
		Actions.unsubscribe(nav, podcast, armed)
	}
}
