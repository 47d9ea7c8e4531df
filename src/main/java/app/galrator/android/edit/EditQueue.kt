/*
 * What runs around the edit queue: the state events the drain loop reports (StatusEvent, logged
 * by EditEvent.logFrom into the log and the service's notification), the thread priority of the
 * on-device pass (Priority), the WorkManager side (enqueue, scheduleNextRetry), and the
 * notifications' intents and the "ready" notification (id 2, which MainActivity clears on start).
 */
package app.galrator.android.edit

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.galrator.android.GalratorApp
import app.galrator.android.MainActivity
import app.galrator.android.R
import app.galrator.android.invoke
import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import java.util.concurrent.TimeUnit

/** A new edit state of one episode. */
class StatusEvent(val episodeId: String, val state: EditState)

/** Where the drain loop's state events go. */
object EditEvent {
    // Only a change of episode, kind or step is logged, not every progress tick.
    @Volatile private var lastLogged = ""

    /** Shows [event] in the service's notification and logs each new step. */
    fun logFrom(event: StatusEvent) {
        val s = event.state
        val text = when (s.kind) {
            "running" -> s.step + (if (s.progress >= 0) " ${(s.progress * 100).toInt()}%" else "")
            "failed", "queued" -> s.message.ifBlank { s.kind }
            else -> s.kind
        }
        val title = GalratorApp.lib.episode(event.episodeId)?.title ?: event.episodeId
        WorkService.instance?.invoke("$text · $title")
        val key = "${event.episodeId}/${s.kind}/${s.step}"
        if (key != lastLogged) {
            lastLogged = key
            Log.i("Galrator", "Edit ${event.episodeId}: $text")
        }
    }
}

/**
 * The thread priority of the on-device pass: it may take the CPU over while the app is open with
 * work waiting, and runs in the background otherwise.
 */
object Priority {
    /**
     * The priority the pass over [fileName] should run at, or null when there is nothing to
     * change: no pass is running and the next one already starts at that priority.
     */
    fun targetFor(fileName: String?, takeOver: Boolean): Int? {
        val target = if (takeOver) Process.THREAD_PRIORITY_DEFAULT else Process.THREAD_PRIORITY_BACKGROUND
        return if (fileName == null && target == AudioPass.workerPriority) null else target
    }

    /** Sets [priority] for the pass's running threads and for those it starts later. */
    fun bump(priority: Int) {
        AudioPass.workerPriority = priority
        // A thread that has just finished is gone; that is no failure.
        for (tid in AudioPass.workerTids) runCatching { Process.setThreadPriority(tid, priority) }
    }
}

/** Whether any episode is waiting in the queue now. */
fun hasWaiting(): Boolean = WorkService.queue(GalratorApp.lib).isNotEmpty()

/**
 * Hands the queue to EditWorker through WorkManager, after [delayMs]. A delayed run replaces the
 * one scheduled before; an immediate one is kept if one is already pending.
 */
fun enqueue(context: Context, delayMs: Long = 0L) {
    val request = OneTimeWorkRequest.Builder(EditWorker::class.java)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        .build()
    if (delayMs > 0) WorkManager.getInstance(context).enqueueUniqueWork("edit-retry", ExistingWorkPolicy.REPLACE, request)
    else WorkManager.getInstance(context).enqueueUniqueWork("edit", ExistingWorkPolicy.KEEP, request)
}

/** Arms the worker for the soonest retry among the queued episodes, if any is waiting for one. */
fun scheduleNextRetry(context: Context) {
    val now = System.currentTimeMillis()
    val next = GalratorApp.lib.data.episodes.values
        .filter { it.editRequested && it.state.kind == "queued" }
        .mapNotNull { it.retryAt }
        .filter { it > now }
        .minOrNull() ?: return
    enqueue(context, next - now)
}

/** Opens the app, on the episode [episodeId] when one is given. */
fun openIntent(context: Context, episodeId: String?): PendingIntent {
    val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (episodeId != null) intent.putExtra("episodeId", episodeId)
    return PendingIntent.getActivity(
        context,
        episodeId?.hashCode() ?: 0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}

/**
 * Adds [episode] to the "ready" notification, unless notifications are off or the app is in
 * front. The episodes since the app was last opened are kept in the "ready" prefs' batch.
 */
internal fun notifyReady(context: Context, episode: Episode) {
    if (!GalratorApp.settings.v.notify || GalratorApp.foreground.value) return
    val prefs = context.getSharedPreferences("ready", 0)
    val batch = (prefs.getString("batch", "") ?: "").lines().filter { it.isNotBlank() } + episode.title
    prefs.edit().putString("batch", batch.joinToString("\n")).apply()
    val one = batch.size == 1
    val note = Notification.Builder(context, "ready")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(if (one) "Ready to listen" else "${batch.size} episodes ready to listen")
        .setContentText(if (one) episode.title else batch.joinToString(" · "))
        .setStyle(Notification.BigTextStyle().bigText(batch.joinToString("\n")))
        .setContentIntent(openIntent(context, if (one) episode.id else null))
        .setAutoCancel(true)
        .build()
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(2, note)
}
