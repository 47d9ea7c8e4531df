/*
 * Draws one of three pieces of the playing screen, chosen by classId, from two shared states whose
 * contents depend on the branch. Branch 0 shows a Transcript press icon when the analysis has a
 * non-empty transcript. Branch 1 shows a text field bound to the pane state and reports its layout
 * and placement to the page breaks from LocalPageBreaks. Any other id shows a model picker built
 * from a model list and the settings' chat model. Each callback is remembered in its own replace
 * group and rebuilt only when the values it captures change.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalTypography
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import app.galrator.android.`Actions$$ExternalSyntheticLambda17`
import app.galrator.android.`Learn$$ExternalSyntheticLambda5`
import app.galrator.android.`MainActivityKt$$ExternalSyntheticLambda3`
import app.galrator.android.edit.ChatGPT
import app.galrator.android.model.Analysis
import app.galrator.android.model.Settings

class PlayingScreenPaneContent(
	private val classId: Int,
	private val paneDelegate: MutableState<*>,
	private val analysisDelegate: MutableState<*>,
) : Function2<Any?, Any?, Unit> {
	
	@Suppress("UNCHECKED_CAST")
	override fun invoke(
		composer: Any?,
		changed: Any?,
	) {
		val impl = composer as ComposerImpl
		// When the low two bits of changed equal 2 and the composer is skipping, the whole body is
		// skipped and the earlier output is kept.
		if (((changed as Number).toInt() and 3) == 2 && impl.skipping) {
			impl.skipToGroupEnd()
			return
		}
		when (classId) {
			0 -> {
				// In this branch analysisDelegate holds an Analysis or null.
				val transcript = (analysisDelegate.value as Analysis?)?.transcript
				// A null analysis, a null transcript or an empty transcript draws nothing.
				if (!transcript.isNullOrEmpty()) {
					impl.startReplaceGroup(-1499963675)
					val changedPane = impl.changed(paneDelegate)
					var onPress = impl.rememberedValue()
					// The press handler is reused until paneDelegate reports a change, so
					// recomposition does not allocate a new one each time.
					if (changedPane || onPress === Composer.Empty) {
						onPress = `MainActivityKt$$ExternalSyntheticLambda3`(paneDelegate, 8)
						impl.updateRememberedValue(onPress)
					}
					impl.end(false)
					PressIcon(
						"Transcript",
						onPress as () -> Unit,
						`ComposableSingletons$PlayingScreenKt`.lambda_1,
						impl,
						390,
					)
				}
			}
			
			1 -> {
				val breaks: PageBreaks = impl.consume(LocalPageBreaks)
				impl.startReplaceGroup(1431732171)
				var owner = impl.rememberedValue()
				// This fresh object is remembered once for this slot and identifies the field to
				// the page breaks; register and onPlaced both capture it.
				if (owner === Composer.Empty) {
					owner = Any()
					impl.updateRememberedValue(owner)
				}
				impl.end(false)
				impl.startReplaceGroup(1431734435)
				val changedOwner = impl.changedInstance(breaks) or impl.changedInstance(owner)
				var register = impl.rememberedValue()
				if (changedOwner || register === Composer.Empty) {
					register = `Actions$$ExternalSyntheticLambda17`(4, breaks, owner)
					impl.updateRememberedValue(register)
				}
				impl.end(false)
				// The effect is keyed on breaks and owner, so a new page-breaks instance or owner
				// disposes it and runs it again.
				DisposableEffect(breaks, owner, register as Function1<*, *>, impl)
				impl.startReplaceGroup(1431736768)
				var layout = impl.rememberedValue()
				if (layout === Composer.Empty) {
					// Holds the latest text layout for page break measurement
					layout = arrayOfNulls<TextLayoutResult>(1)
					impl.updateRememberedValue(layout)
				}
				// A one-slot array rather than state, so storing the latest layout from
				// onTextLayout does not trigger recomposition; onPlaced reads the same array.
				val results = layout as Array<TextLayoutResult?>
				impl.end(false)
				val bodySmall = (impl.consume(LocalTypography) as Typography).bodySmall
				val black = Color.Black
				val style = bodySmall.copy(color = black)
				// Here paneDelegate holds the field's String and is also passed, with
				// analysisDelegate, to the change handler.
				val value = paneDelegate.value as String
				val color = SolidColor(black)
				// Padding is 32 dp at the start, 12 dp on top, 8 dp at the end and 16 dp at the
				// bottom.
				val modifier = Modifier.fillMaxWidth(1.0f).padding(32.dp, 12.dp, 8.dp, 16.dp)
				impl.startReplaceGroup(1431769127)
				// Rebuilt when any of the three captured objects changes instance, so placement
				// always reports to the current page breaks and array.
				val changedPlaced = impl.changedInstance(results) or impl.changedInstance(breaks) or impl.changedInstance(owner)
				var onPlaced = impl.rememberedValue()
				if (changedPlaced || onPlaced === Composer.Empty) {
					onPlaced = `PageItems$$ExternalSyntheticLambda0`(results, breaks, owner)
					impl.updateRememberedValue(onPlaced)
				}
				impl.end(false)
				val placedModifier = modifier.onPlaced(onPlaced as Function1<*, Unit>)
				impl.startReplaceGroup(1431756533)
				val changedPane = impl.changed(paneDelegate)
				var onValueChange = impl.rememberedValue()
				if (changedPane || onValueChange === Composer.Empty) {
					onValueChange = `PlayingScreenKt$$ExternalSyntheticLambda31`(2, paneDelegate, analysisDelegate)
					impl.updateRememberedValue(onValueChange)
				}
				impl.end(false)
				impl.startReplaceGroup(1431763595)
				val changedResults = impl.changedInstance(results)
				var onTextLayout = impl.rememberedValue()
				if (changedResults || onTextLayout === Composer.Empty) {
					onTextLayout = `Learn$$ExternalSyntheticLambda5`(12, results)
					impl.updateRememberedValue(onTextLayout)
				}
				impl.end(false)
				// Positional arguments pass the remembered handlers, a black cursor brush and a
				// decoration box built from the same style and paneDelegate.
				BasicTextField(
					value, onValueChange as (String) -> Unit, placedModifier, false, false, style, null, null,
					false, 0, 0, null, onTextLayout as (TextLayoutResult) -> Unit, null, color,
					rememberComposableLambda(-671375080, `ScreensKt$HomeScreen$3$1$9$1$9`(1, style, paneDelegate), impl),
					impl, 0, 221184, 12248,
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
				impl.startReplaceGroup(-947148373)
				var onPick = impl.rememberedValue()
				// onPick captures no state, so it is remembered once and never rebuilt.
				if (onPick === Composer.Empty) {
					onPick = `ScreensKt$$ExternalSyntheticLambda8`(25)
					impl.updateRememberedValue(onPick)
				}
				impl.end(false)
				ModelPicker(options, chatModel, onPick as Function1<*, Unit>, impl, 384)
			}
		}
	}
}
