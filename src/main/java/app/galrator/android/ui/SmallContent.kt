/*
 * Renders one of thirty small pieces of Compose content, chosen by the integer id fixed at
 * construction. Each call takes one untyped argument, whose meaning depends on the id. For button
 * and column bodies it is a RowScope or ColumnScope, and for list items a LazyItemScope. Other ids
 * take real data: a Lesson, a Color, a String or a list of paragraphs. The companion holds one
 * prebuilt instance per id, so callers share those instead of constructing new ones.
 */
package app.galrator.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galrator.android.model.Lesson

// Shared composable content blocks (button labels, list notes, rows), picked by id.
internal class SmallContent(val id: Int) {
	/**
	 * The cast at the top of each branch is the only check on arg, and a wrong type for an id
	 * throws ClassCastException during composition. Scope arguments are cast only for that check
	 * and never otherwise used.
	 */
	@Composable operator fun invoke(arg: Any?) {
		when {
			// Draws a black tile with 2 dp rounded corners that fills its parent, with a bold
			// white "E" centred on it; the String argument is never read.
			id == 0 -> {
				arg as String
			Box(modifier = Modifier.fillMaxSize().background(color = Color.Black, shape = RoundedCornerShape(2.dp)), contentAlignment = Alignment.Center, propagateMinConstraints = false, content = {
				Text(text = "E", style = MaterialTheme.typography.labelSmall, color = Color.White, fontWeight = FontWeight.Bold)
			})}
			// Ids 1 and 5 both show "Try again", and 22 and 27 both show "Add", so editing one
			// label leaves its twin unchanged.
			id == 1 -> {
				arg as RowScope
			Text(text = "Try again")
			}
			id == 2 -> {
				arg as RowScope
			Text(text = "Process this episode")
			}
			id == 3 -> {
				arg as RowScope
			Text(text = "Done")
			}
			id == 4 -> {
				arg as RowScope
			Text(text = "Clear")
			}
			id == 5 -> {
				arg as RowScope
			Text(text = "Try again")
			}
			id == 6 -> {
				arg as RowScope
			Text(text = "Start without it")
			}
			id == 7 -> {
				arg as RowScope
			Text(text = "Open the new one")
			}
			id == 8 -> {
				arg as RowScope
			Text(text = "Remove this one")
			}
			id == 9 -> {
				arg as RowScope
			Text(text = "Delete", fontSize = 22.sp, fontWeight = FontWeight.Bold)
			}
			id == 10 -> {
				arg as ColumnScope
			MoreIcon()
			}
			id == 11 -> {
				// The colour goes straight to LinkIcon, making this the only branch whose look the
				// caller controls.
				LinkIcon(arg as Color)
			}
			id == 12 -> {
				arg as RowScope
			Text(text = "Cancel")
			}
			id == 13 -> {
				arg as LazyItemScope
			Note("Empty. Press and hold episodes in My Feed or Downloads, then Playlist.")
			}
			id == 14 -> {
				arg as RowScope
			Text(text = "Play")
			}
			id == 15 -> {
				arg as LazyItemScope
			SectionTitle("New playlist")
			}
			id == 16 -> {
				arg as RowScope
			Text(text = "Create playlist")
			}
			id == 17 -> {
				arg as RowScope
			Text(text = "Send")
			}
			id == 18 -> {
				// With kind "keptCut", a label "Intro" and text "ads" give Kept Intro: “ads”,
				// while a null label and empty text give just "Kept a cut".
				val lesson = arg as Lesson
			Column(modifier = Modifier.fillMaxWidth().padding(start = Space.Margin, top = 8.dp, end = Space.Margin, bottom = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = {
				val text: String = if (lesson.kind == "keptCut") {
				"Kept " + (lesson.label ?: "a cut") + if (lesson.text.isEmpty()) {
				""
			} else {
				": \u201c" + lesson.text + "\u201d"
			}
			} else {
				// Any kind other than keptCut and skippedChapter falls to the hand-skip wording,
				// so a new kind shows as "Skipped by hand".
				if (lesson.kind == "skippedChapter") {
				"Switched off \u201c" + lesson.text + "\u201d"
			} else {
				"Skipped by hand: \u201c" + lesson.text + "\u201d"
			}
			}
				Text(text = text, style = MaterialTheme.typography.bodyMedium, overflow = TextOverflow.Ellipsis, maxLines = 3)
				Text(text = lesson.episodeTitle, style = MaterialTheme.typography.labelSmall, overflow = TextOverflow.Ellipsis, maxLines = 1)
			})
				// The divider sits after the column rather than inside it, so the column's margin
				// and vertical padding do not apply to it.
				RowDivider()
			}
			id == 19 -> {
				// The unchecked cast checks only that arg is a List; an element that is not a
				// String fails only where it is read as one.
				@Suppress("UNCHECKED_CAST")
				val para = arg as List<String>
			val context = LocalContext.current
			// Keyed on para, remember rebuilds the text only when the list changes by equality,
			// and each link tap calls openLink with the Context read when the text was built.
			val text = remember(para) { notesText(para) { link -> openLink(context, link) } }
			Text(text = text, modifier = Modifier.padding(horizontal = Space.Margin, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
			}
			id == 20 -> {
				arg as LazyItemScope
			Note("Nothing downloaded.")
			}
			id == 21 -> {
				arg as LazyItemScope
			Note("Add a podcast with +.")
			}
			id == 22 -> {
				arg as RowScope
			Text(text = "Add")
			}
			id == 23 -> {
				// Renders exactly as id 19 does.
				@Suppress("UNCHECKED_CAST")
				val para = arg as List<String>
			val context = LocalContext.current
			val text = remember(para) { notesText(para) { link -> openLink(context, link) } }
			Text(text = text, modifier = Modifier.padding(horizontal = Space.Margin, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
			}
			id == 24 -> {
				arg as RowScope
			Text(text = "Sign out")
			}
			id == 25 -> {
				arg as RowScope
			Text(text = "Import OPML")
			}
			id == 26 -> {
				arg as RowScope
			Text(text = "Open")
			}
			id == 27 -> {
				arg as RowScope
			Text(text = "Add")
			}
			id == 28 -> {
				arg as RowScope
			Text(text = "Save")
			}
			else -> {
				// Reached by id 29 and by any id outside 0..28, so an unexpected id shows "Remove
				// saved key" instead of failing.
				arg as RowScope
			Text(text = "Remove saved key")
			}
		}
	}
	/**
	 * All thirty instances are created together when the companion loads, and removeSavedKeyLabel lands on
	 * the else branch.
	 */
	companion object {
		val explicitMarkTile: SmallContent = SmallContent(0)
		val retryEditLabel: SmallContent = SmallContent(1)
		val processEpisodeLabel: SmallContent = SmallContent(2)
		val doneLabel: SmallContent = SmallContent(3)
		val clearLabel: SmallContent = SmallContent(4)
		val retryMoveLabel: SmallContent = SmallContent(5)
		val startWithoutMoveLabel: SmallContent = SmallContent(6)
		val openNewInstallLabel: SmallContent = SmallContent(7)
		val removeOldInstallLabel: SmallContent = SmallContent(8)
		val bigDeleteLabel: SmallContent = SmallContent(9)
		val moreMenuIcon: SmallContent = SmallContent(10)
		val tintedLinkIcon: SmallContent = SmallContent(11)
		val cancelLabel: SmallContent = SmallContent(12)
		val emptyPlaylistNote: SmallContent = SmallContent(13)
		val playLabel: SmallContent = SmallContent(14)
		val newPlaylistTitle: SmallContent = SmallContent(15)
		val createPlaylistLabel: SmallContent = SmallContent(16)
		val sendLabel: SmallContent = SmallContent(17)
		val lessonRow: SmallContent = SmallContent(18)
		val episodeNotesText: SmallContent = SmallContent(19)
		val nothingDownloadedNote: SmallContent = SmallContent(20)
		val addPodcastHintNote: SmallContent = SmallContent(21)
		val addLabel: SmallContent = SmallContent(22)
		val linkedParagraphsText: SmallContent = SmallContent(23)
		val signOutLabel: SmallContent = SmallContent(24)
		val importOpmlLabel: SmallContent = SmallContent(25)
		val openLabel: SmallContent = SmallContent(26)
		val addActionLabel: SmallContent = SmallContent(27)
		val saveLabel: SmallContent = SmallContent(28)
		val removeSavedKeyLabel: SmallContent = SmallContent(29)
	}
}
