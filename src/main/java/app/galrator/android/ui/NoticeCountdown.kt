/*
 * Runs the countdown for a shown notice, reading and writing the shared notice gate in Actions,
 * and plays or cancels the notice by its ticket id.
 */
package app.galrator.android.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import app.galrator.android.Actions
import app.galrator.android.GalratorApp
import app.galrator.android.play.NoticeGate.Ticket
import kotlinx.coroutines.delay

/** Arms the notice's deadline while the screen is resumed and, when [auto] is set, counts [seconds] down
 * until the notice plays; cancels the notice when it is not the current one or the screen is not resumed. */
internal suspend fun noticeCountdown(ticket: Ticket, auto: Boolean, resumed: State<Boolean>, seconds: MutableIntState) {
	val id = ticket.id
	// The notice is live only while this screen and the whole app are resumed and the gate's
	// current ticket still has this id.
	val live = resumed.value && GalratorApp.resumed.value && (Actions.noticeGate.current as Ticket?)?.id == id
	if (!live) {
		Actions.cancelNotice(id)
		return
	}
	val noticeGate = Actions.noticeGate
	// The deadline is set only once, 5000 ms ahead on the elapsed-realtime clock, so calling this
	// again keeps the earlier deadline.
	if ((noticeGate.deadline as Long?) == null) {
		noticeGate.deadline = SystemClock.elapsedRealtime() + 5000
	}
	if (!auto) return
	while (true) {
		val now = SystemClock.elapsedRealtime()
		val current = Actions.noticeGate.current as Ticket?
		val deadline = (if (current != null && current.id == id) Actions.noticeGate.deadline as Long? else null) ?: return
		val left = (deadline - now).coerceAtLeast(0L)
		// Rounds up to whole seconds: 4001 ms left shows 5, 1 ms shows 1, and only 0 ms shows 0
		// and ends the loop.
		seconds.intValue = ((left + 999) / 1000).toInt()
		if (seconds.intValue == 0) break
		delay(100)
	}
	Actions.playNotice(id, false)
}
