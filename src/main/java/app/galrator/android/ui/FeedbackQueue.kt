/*
 * The entries behind Feedback's one on-screen message. An entry with an action (such as Undo) is
 * protected: it is not replaced by later messages but waits its turn in offers, while an ordinary
 * message shown meanwhile is kept only as the latest notice. advance moves to the next offer, else
 * to the notice; timedOut expires the active entry, running its onExpire.
 */
package app.galrator.android.ui

class FeedbackQueue {
    class Entry(
        val id: Long,
        val text: String,
        val seconds: Long,
        val actionLabel: String?,
        val onAction: (() -> Unit)?,
        val onExpire: (() -> Unit)?,
    ) {
        val protected get() = onAction != null
    }

    var nextId = 0L
    var active: Entry? = null
    var notice: Entry? = null
    val offers = ArrayDeque<Entry>()

    /** Moves past the active entry without running its callbacks. */
    fun advance() {
        active = offers.removeFirstOrNull() ?: notice.also { notice = null }
    }

    /** Expires [id] if it is still the active entry; true when it was. */
    fun timedOut(id: Long): Boolean {
        val entry = active?.takeIf { it.id == id } ?: return false
        advance()
        entry.onExpire?.invoke()
        return true
    }
}
