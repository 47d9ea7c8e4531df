/*
 * Keeps a single on-screen toast. show builds an entry on the main thread and files it into the
 * queue according to whether it and the current entry are protected. publish then pushes the
 * queue's active entry into state for the UI and starts a timeout coroutine. When the timeout
 * fires and the queue reports the entry timed out, publish runs again to expose whatever is active
 * next. Queue, timer and state changes all happen on the main thread.
 */
package app.galrator.android.ui

import android.os.Handler
import android.os.Looper
import app.galrator.android.ActionById

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The one on-screen channel for events: a short auto-dismissing toast with an optional
 * action.
 *
 * Thread-safe: [show] can be called from any thread; the toast state and timeout are
 * pinned to the main thread internally.
 */
object Feedback {
    internal val queue = FeedbackQueue()

    /**
     * Collected by the UI; it holds null whenever the queue has no active entry.
     */
    val state = MutableStateFlow<FeedbackQueue.Entry?>(null)

    private val main = Handler(Looper.getMainLooper())

    /** Measured height of the host's slot; 0 until measured. */
    var slot = 0

    var covering = 0

    /** Post to the main thread — directly when already there. */
    fun onMain(block: () -> Any?) {
        // Running inline when already on the main thread applies the entry at once instead of
        // after messages already queued.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { block() }
    }

    private var clear: Job? = null

    /** The entry whose timeout [clear] is running; [publish] leaves it alone while that entry stays active. */
    private var timedId: Long? = null

    /**
     * SupervisorJob keeps one failed timeout from cancelling the scope for later ones, and Main
     * dispatch keeps timeouts on the same thread as show.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Show [text] for [seconds] (minimum 1), with an optional [action] under [actionLabel];
     * [expire] runs when the entry times out or is cleared without its action.
     */
    fun show(
        text: String,
        seconds: Long = 5,
        actionLabel: String? = null,
        expire: (() -> Unit)? = null,
        action: (() -> Unit)? = null,
    ) {
        onMain {
            // Pre-incrementing gives the first entry id 1 and every later entry a new id, which
            // publish compares with timedId; a duration of 0 or less becomes 1 second.
            val entry = FeedbackQueue.Entry(
                ++queue.nextId,
                text,
                seconds.coerceAtLeast(1),
                actionLabel,
                action?.let { block -> { block() } },
                expire,
            )
            // A protected entry waits behind a protected one on screen and drops the pending
            // notice; an ordinary one becomes the notice while a protected entry shows.
            if (entry.protected) {
                queue.notice = null
                val active = queue.active
                if (active != null && active.protected) {
                    queue.offers.addLast(entry)
                } else {
                    queue.active = entry
                }
            } else {
                val active = queue.active
                if (active != null && active.protected) {
                    queue.notice = entry
                } else {
                    queue.active = entry
                }
            }
            publish()
        }
    }

    /**
     * Publish the queue's active entry and arm its timeout, unless that entry's timeout is
     * already running.
     */
    internal fun publish() {
        val active = queue.active
        state.value = active
        // Republishing the same active entry, for example when an ordinary entry only becomes the
        // notice behind a protected one, keeps its original countdown running instead of
        // restarting it.
        if (timedId == active?.id) return
        clear?.cancel()
        timedId = active?.id
        clear = active?.let { entry ->
            scope.launch {
                // With the default 5 seconds this waits 5000 ms; a superseded entry's job has
                // already been cancelled above, so it stops here.
                delay(entry.seconds * 1000)
                // Republishes only when the queue confirms that this entry expired.
                if (queue.timedOut(entry.id)) publish()
            }
        }
    }

    /** Takes the active entry off the screen, unless it waits for its action. */
    fun hide() {
        ActionById(13)()
    }
}
