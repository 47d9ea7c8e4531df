/*
 * Supplies small composables for the home screen's lists and settings: empty-state notes picked
 * from library data, a search field bound to a query state, a Close/Change label and look choice
 * rows. Each reads the MutableState it is given, so changing that state recomposes it.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.galrator.android.model.LibraryData
import app.galrator.android.model.Settings
import com.calralin.mmd.components.text.TextMMD
import com.calralin.mmd.components.text_field.TextFieldMMD

// Empty-state note for the home list: no followed podcast, some episode done or played, or none yet.
@Composable
internal fun LazyItemScope.HomeEmptyNote(data: MutableState<LibraryData>) {
	// Branches are tried in order, so with no followed podcast the add hint wins even when some
	// episodes are done or played.
	val body = when {
		data.value.podcasts.none { it.followed } -> "Add a podcast with +."
		data.value.episodes.values.any { it.state.isDone || it.played } -> "All caught up."
		else -> "Nothing edited yet."
	}
	Note(body)
}

@Composable
internal fun LazyItemScope.HomeSearchField(query: MutableState<String>) {
	// The change handler is remembered, so the same lambda is passed on every recomposition; it
	// only writes the new text into query.
	TextFieldMMD(
		value = query.value,
		onValueChange = remember { { value: String -> query.value = value } },
		modifier = Modifier.fillMaxWidth().padding(horizontal = Space.Margin),
		placeholder = { TextMMD("Search") },
		singleLine = true
	)
}

// Empty-state note for the recent list.
@Composable
internal fun LazyItemScope.HomeRecentNote(data: MutableState<LibraryData>) {
	val body = if (data.value.podcasts.none { it.followed }) {
		"Add a podcast with +."
	} else {
		"Nothing new in 2 weeks."
	}
	Note(body)
}

@Composable
internal fun RowScope.ChangeButtonLabel(open: MutableState<Boolean>) {
	TextMMD(if (open.value) "Close" else "Change")
}

@Composable
internal fun FeedLookChoice(choice: Pair<String, String>, settings: MutableState<Settings.Values>) {
	val (key, label) = choice
	// The row is selected when key equals the current feedLook; the click lambda is remembered per
	// key, so it only changes when key does.
	ChoiceRow(
		label,
		settings.value.feedLook == key,
		onClick = remember(key) { { Settings.setFeedLook(key) } }
	)
}

@Composable
internal fun ShowsLookChoice(choice: Pair<String, String>, settings: MutableState<Settings.Values>) {
	val (key, label) = choice
	// Same pattern as FeedLookChoice, matched against showsLook instead.
	ChoiceRow(
		label,
		settings.value.showsLook == key,
		onClick = remember(key) { { Settings.setShowsLook(key) } }
	)
}
