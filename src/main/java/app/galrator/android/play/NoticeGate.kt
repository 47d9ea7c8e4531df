/*
 * The content-notice gate: the ticket that holds a freshly loaded episode paused behind its
 * notice, the elapsed-realtime deadline after which the notice may play it, and the serial that
 * numbers the tickets. Actions owns the one gate and changes it; the notice screens read it.
 */
package app.galrator.android.play

import app.galrator.android.Actions

class NoticeGate {
    /** The ticket holding playback, or null when nothing waits on a notice. */
    var current: Ticket? = null

    /** SystemClock.elapsedRealtime() from which the notice may be played, or null until armed. */
    var deadline: Long? = null

    /** The last ticket id handed out; each new ticket takes the next one. */
    var serial = 0L

    /** One notice for [episode]; [id] tells it apart from earlier tickets for the same episode. */
    data class Ticket(val id: Long, val episode: String) {
        /** Drops this ticket from the gate, if it is still the one held. */
        fun release() = Actions.cancelNotice(id)
    }
}
