/*
 * Composes the body of a sheet frame by picking its content from the Sheet value in s: audio,
 * sleep, more or notice. Shared MutableStates are read for their current values when the frame
 * composes. Close and pane callbacks are remembered per group and rebuilt only when the state they
 * capture changes. The notice branch draws NoticeSheet only when the gate's current ticket belongs
 * to the shown episode.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import app.galrator.android.`MainActivityKt$$ExternalSyntheticLambda3`
import app.galrator.android.Nav
import app.galrator.android.model.Analysis
import app.galrator.android.model.Episode
import app.galrator.android.model.Podcast
import app.galrator.android.play.NoticeGate
import app.galrator.android.play.PlayerHub

class SheetFrameContent(
	private val s: Sheet,
	private val e: Episode,
	private val p: Podcast,
	private val sheetDelegate: MutableState<*>,
	private val nav: Nav,
	private val passages: List<*>,
	private val paneDelegate: MutableState<*>,
	private val uiDelegate: MutableState<*>,
	private val noticeDelegate: MutableState<*>,
	private val analysisDelegate: MutableState<*>,
) : Function3<Any?, Any?, Any?, Unit> {
	
	@Suppress("UNCHECKED_CAST")
	override fun invoke(
		scope: Any?,
		composer: Any?,
		changed: Any?,
	) {
		composer as ComposerImpl
		// When bits 0x11 of changed equal 16 and the composer is skipping, the content is skipped
		// and the earlier output is kept.
		if (((changed as Number).toInt() and 0x11) == 16 && composer.skipping) {
			composer.skipToGroupEnd()
		}
		else {
			// Each branch opens a replace group with its own key, so switching sheets replaces the
			// earlier branch's slots rather than reusing them.
			when (s) {
				Sheet.AUDIO -> {
					composer.startReplaceGroup(-1499762721)
					AudioSheet(uiDelegate.value as PlayerHub.Ui, e, p, composer, 0)
					composer.end(false)
				}
				
				Sheet.SLEEP -> {
					composer.startReplaceGroup(-1499760918)
					val ui = uiDelegate.value as PlayerHub.Ui
					composer.startReplaceGroup(-1499760453)
					// The close handler is reused until sheetDelegate reports a change.
					val changedSheet = composer.changed(sheetDelegate)
					var onClose = composer.rememberedValue()
					if (changedSheet || onClose === Composer.Empty) {
						onClose = `MainActivityKt$$ExternalSyntheticLambda3`(sheetDelegate, 9)
						composer.updateRememberedValue(onClose)
					}
					composer.end(false)
					SleepSheet(ui, onClose as () -> Unit, composer, 0)
					composer.end(false)
				}
				
				Sheet.MORE -> {
					composer.startReplaceGroup(-1499758747)
					// MoreSheet receives only the count of passages, not the list itself.
					val size = passages.size
					composer.startReplaceGroup(-1499757308)
					// The pane and close handlers sit in separate groups, so a change to one state
					// rebuilds only its own handler.
					val changedPane = composer.changed(paneDelegate)
					var onPane = composer.rememberedValue()
					if (changedPane || onPane === Composer.Empty) {
						onPane = `MainActivityKt$$ExternalSyntheticLambda3`(paneDelegate, 10)
						composer.updateRememberedValue(onPane)
					}
					composer.end(false)
					composer.startReplaceGroup(-1499756453)
					val changedSheet = composer.changed(sheetDelegate)
					var onClose = composer.rememberedValue()
					if (changedSheet || onClose === Composer.Empty) {
						onClose = `MainActivityKt$$ExternalSyntheticLambda3`(sheetDelegate, 11)
						composer.updateRememberedValue(onClose)
					}
					composer.end(false)
					MoreSheet(e, nav, size, onPane as () -> Unit, onClose as () -> Unit, composer, 0)
					composer.end(false)
				}
				
				Sheet.NOTICE -> {
					composer.startReplaceGroup(752283060)
					val current = noticeDelegate.value as NoticeGate.Ticket?
					// Only a notice for this episode is shown
					val ticket = if (current != null && current.episode == e.id) current else null
					// With no matching ticket nothing is drawn, but the outer group is still ended
					// so starts and ends stay paired.
					if (ticket != null) {
						val analysis = analysisDelegate.value as Analysis?
						composer.startReplaceGroup(1382224762)
						// The close handler captures both states, so a change in either rebuilds
						// it.
						val changedNotice = composer.changed(sheetDelegate) or composer.changed(noticeDelegate)
						var onClose = composer.rememberedValue()
						if (changedNotice || onClose === Composer.Empty) {
							onClose = `PlayingScreenKt$$ExternalSyntheticLambda18`(2, sheetDelegate, noticeDelegate)
							composer.updateRememberedValue(onClose)
						}
						composer.end(false)
						NoticeSheet(e, analysis, ticket, onClose as () -> Unit, composer, 0)
					}
					composer.end(false)
				}
				
				else -> {
					// The empty group keeps starts and ends paired before throwing for a Sheet
					// value that has no branch.
					composer.startReplaceGroup(-1499763794)
					composer.end(false)
					throw NoWhenBranchMatchedException()
				}
			}
		}
	}
}
