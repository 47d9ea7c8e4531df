/*
 * Composes the body of a sheet frame by picking its content from the Sheet value in s: audio,
 * sleep, more or notice. Shared states are read for their current values when the frame
 * composes. Close and pane callbacks are remembered and rebuilt only when the state they capture
 * changes. The notice branch draws NoticeSheet only when the gate's current ticket belongs
 * to the shown episode.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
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
	private val sheetDelegate: MutableState<Sheet?>,
	private val nav: Nav,
	private val passages: List<*>,
	private val paneDelegate: MutableState<Pane>,
	private val uiDelegate: State<*>,
	private val noticeDelegate: State<*>,
	private val analysisDelegate: State<*>,
) {
	
	@Composable
	operator fun invoke() {
		when (s) {
			Sheet.AUDIO -> {
				AudioSheet(uiDelegate.value as PlayerHub.Ui, e, p)
			}
			
			Sheet.SLEEP -> {
				val ui = uiDelegate.value as PlayerHub.Ui
				// The close handler is reused until sheetDelegate reports a change.
				val onClose = remember(sheetDelegate) { { sheetDelegate.value = null } }
				SleepSheet(ui, onClose)
			}
			
			Sheet.MORE -> {
				// MoreSheet receives only the count of passages, not the list itself.
				val size = passages.size
				// The pane and close handlers are remembered apart, so a change to one state
				// rebuilds only its own handler. The pane handler shows the transcript.
				val onPane = remember(paneDelegate) { { paneDelegate.value = Pane.Transcript } }
				val onClose = remember(sheetDelegate) { { sheetDelegate.value = null } }
				MoreSheet(e, nav, size, onPane, onClose)
			}
			
			Sheet.NOTICE -> {
				val current = noticeDelegate.value as NoticeGate.Ticket?
				// Only a notice for this episode is shown
				val ticket = if (current != null && current.episode == e.id) current else null
				// With no matching ticket nothing is drawn.
				if (ticket != null) {
					val analysis = analysisDelegate.value as Analysis?
					// The close handler captures both states, so a change in either rebuilds
					// it; it closes the sheet only while it still shows this notice.
					val onClose = remember(sheetDelegate, noticeDelegate) {
						{ if (sheetDelegate.value == Sheet.NOTICE) sheetDelegate.value = null }
					}
					NoticeSheet(e, analysis, ticket, onClose)
				}
			}
		}
	}
}
