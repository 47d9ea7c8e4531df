/*
 * Draws one of three pieces of the playing screen, chosen by classId, from two shared states whose
 * contents depend on the branch. Branch 0 shows a Transcript press icon, which switches the pane
 * between art and transcript, when the analysis has a non-empty transcript. Branch 1 shows a text field bound to the pane state and reports its layout
 * and placement to the page breaks from LocalPageBreaks. Any other id shows a model picker built
 * from a model list and the settings' chat model. Each callback is remembered and rebuilt only
 * when the values it captures change.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import app.galrator.android.GalratorApp
import app.galrator.android.edit.ChatGPT
import app.galrator.android.invoke
import app.galrator.android.model.Analysis
import app.galrator.android.model.Settings

class PlayingScreenPaneContent(
	private val classId: Int,
	private val paneDelegate: State<*>,
	private val analysisDelegate: State<*>,
) {
	
	@Suppress("UNCHECKED_CAST")
	@Composable
	operator fun invoke() {
		when (classId) {
			0 -> {
				// In this branch analysisDelegate holds an Analysis or null.
				val transcript = (analysisDelegate.value as Analysis?)?.transcript
				// A null analysis, a null transcript or an empty transcript draws nothing.
				if (!transcript.isNullOrEmpty()) {
					// The press handler is reused until paneDelegate reports a change, so
					// recomposition does not allocate a new one each time.
					val onPress = remember(paneDelegate) {
						{
							val pane = paneDelegate as MutableState<Pane>
							pane.value = if (pane.value == Pane.Transcript) Pane.Art else Pane.Transcript
						}
					}
					PressIcon("Transcript", onPress) { TranscriptIcon(24.dp, paneDelegate.value == Pane.Transcript) }
				}
			}
			
			1 -> {
				val breaks: PageBreaks = LocalPageBreaks.current
				// This fresh object is remembered once for this slot and identifies the field to
				// the page breaks; the effect and onPlaced both capture it.
				val owner = remember { Any() }
				// The effect is keyed on breaks and owner, so a new page-breaks instance or owner
				// disposes it and runs it again.
				DisposableEffect(breaks, owner) { onDispose { breaks.forget(owner) } }
				// Holds the latest text layout for page break measurement
				// A one-slot array rather than state, so storing the latest layout from
				// onTextLayout does not trigger recomposition; onPlaced reads the same array.
				val results = remember { arrayOfNulls<TextLayoutResult>(1) }
				val black = Color.Black
				val style = MaterialTheme.typography.bodySmall.copy(color = black)
				// Here paneDelegate holds the field's String and analysisDelegate whether it is
				// saved; an edit stores the text and marks it unsaved.
				val value = paneDelegate.value as String
				val onValueChange = remember(paneDelegate) {
					{ text: String ->
						(paneDelegate as MutableState<String>).value = text
						(analysisDelegate as MutableState<Boolean>).value = false
					}
				}
				// Padding is 32 dp at the start, 12 dp on top, 8 dp at the end and 16 dp at the
				// bottom.
				val modifier = Modifier.fillMaxWidth(1.0f).padding(32.dp, 12.dp, 8.dp, 16.dp)
				// Placement always reports to the current page breaks and array.
				val placedModifier = modifier.onPlaced { breaks.place(owner, results[0], it) }
				BasicTextField(
					value, onValueChange, placedModifier, textStyle = style,
					onTextLayout = { results.invoke(it) }, cursorBrush = SolidColor(black),
				)
			}
			
			else -> {
				// Here paneDelegate holds the model list and analysisDelegate holds the settings
				// values.
				val models = paneDelegate.value as List<ChatGPT.Model>
				// Each option pairs a model's slug with its name, in list order.
				val options = models.map { Pair(it.slug, it.name) }
				var chatModel = (analysisDelegate.value as Settings.Values).chatModel
				// A blank chat model falls back to the first model's slug; first() throws
				// NoSuchElementException when the list is empty.
				if (chatModel.isBlank()) {
					chatModel = (paneDelegate.value as List<ChatGPT.Model>).first().slug
				}
				// onPick captures no state, so it is remembered once and never rebuilt.
				val onPick = remember {
					{ slug: String -> GalratorApp.settings.update { it.copy(chatModel = slug) } }
				}
				ModelPicker(options, chatModel, onPick)
			}
		}
	}
}
