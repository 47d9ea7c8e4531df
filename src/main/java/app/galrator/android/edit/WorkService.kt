/*
 * Runs the edit queue inside a foreground service that holds a partial wake lock from onCreate
 * until onDestroy. onStartCommand starts at most one drain loop and one priority watcher on a
 * main-thread scope, and the loop stops the service once the queue empties. onDestroy cancels
 * both, releases the lock and hands any remaining runnable episodes to the scheduled worker.
 * instance exposes the live service while it exists.
 */
package app.galrator.android.edit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import app.galrator.android.GalratorApp
import app.galrator.android.Move
import app.galrator.android.R
import app.galrator.android.applyTo
import app.galrator.android.feeds.Connection
import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import app.galrator.android.model.Library
import app.galrator.android.model.ShowRules
import app.galrator.android.ui.editorReady

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground service that drains the edit queue: shows an ongoing "Editing" notification, keeps
 * the CPU awake with a partial wake lock, and keeps the drain loop alive when the user leaves the
 * app. What to edit is decided by [EditRunner].
 */
class WorkService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loop: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Read when the loop finishes, so stopSelf gets the newest start id and is not ignored as
     * stale.
     */
    private var lastStartId = 0

    // Watches the app's foreground state and the settings while the service runs.
    private var priorityWatch: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        channels(this)
        val note = progressNotification("Getting ready")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From Android 14 the special-use type is passed; older releases call startForeground
            // without a type.
            startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, note)
        }
        val lock =
            (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "galrator:edit",
            )
        // Bounded at six hours rather than held indefinitely.
        lock.acquire(6 * 60 * 60 * 1000L)
        wakeLock = lock
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        lastStartId = startId
        // A Move owns the device: give the slot back instead of sitting in it as a silent no-op.
        if (app.galrator.android.Move.state != app.galrator.android.Move.State.NONE) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A repeated start while the loop is running only updates lastStartId; no second drain
        // starts.
        if (loop?.isActive != true) {
            // Drain the queue, then re-arm the scheduled worker and stop.
            loop =
                scope.launch {
                    EditRunner.runQueue(this@WorkService, true, EditEvent::logFrom)
                    scheduleNextRetry(this@WorkService)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf(lastStartId)
                }
        }
        // Re-evaluates the edit's priority whenever foreground state or settings change.
        if (priorityWatch?.isActive != true) {
            priorityWatch =
                scope.launch {
                    combine(
                        GalratorApp.foreground,
                        GalratorApp.settings.values,
                    ) { fg, _ -> fg && hasWaiting() }.collect { takeOver ->
                        Priority.targetFor(GalratorApp.currentFileName, takeOver)?.let {
                            Priority.bump(it)
                        }
                    }
                }
        }
        // Not sticky, so the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        instance = null
        scope.cancel()
        val lock = wakeLock
        // isHeld guards against releasing a lock whose six-hour timeout has already expired, which
        // would throw.
        if (lock != null && lock.isHeld) lock.release()
        // Edits still queued when the service goes away are handed to the scheduled worker,
        // but only while no Move is running.
        if (Move.state == Move.State.NONE && GalratorApp.lib.runnable().isNotEmpty()) enqueue(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile, so a write here is seen by readers on any thread.
         */
        @Volatile
        var instance: WorkService? = null

        /** The notification channels: "work" for the running edit, "ready" for finished ones. */
        fun channels(context: Context) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel("work", "Editing", NotificationManager.IMPORTANCE_LOW))
            manager.createNotificationChannel(NotificationChannel("ready", "Ready to listen", NotificationManager.IMPORTANCE_DEFAULT))
        }

        /**
         * Starts the service when an episode can run now. Episodes held for Wi-Fi wait for the
         * next kick; those waiting on a retry get the worker armed instead. Where the system
         * refuses a foreground start, the worker takes the queue.
         */
        fun kick(context: Context) {
            if (Move.state != Move.State.NONE) return
            if (queue(GalratorApp.lib).isEmpty()) {
                scheduleNextRetry(context)
                return
            }
            runCatching { context.startForegroundService(Intent(context, WorkService::class.java)) }
                .onFailure { enqueue(context) }
        }

        /** Whether the AI editor the settings name can be used: a Gemini key, or a ChatGPT plan. */
        fun aiReady(): Boolean = editorReady(GalratorApp.settings.v, ChatGPT.planAllowed(ChatGPT.session.value))

        /**
         * The mode [rules] can run in now: without transcription only "asIs", without an AI
         * editor at most "transcript".
         */
        fun rulesNow(rules: ShowRules): ShowRules = when {
            rules.mode == "asIs" -> rules
            !GalratorApp.settings.v.transcriptionReady -> rules.withMode("asIs")
            rules.mode != "transcript" && !aiReady() -> rules.withMode("transcript")
            else -> rules
        }

        /** Whether [rules] ask for more than the setup allows now. */
        fun needsSetup(rules: ShowRules): Boolean = rulesNow(rules).mode != rules.mode

        /** The mode [episode] is edited in now; an episode without its show is kept as is. */
        fun modeNow(episode: Episode): String =
            GalratorApp.lib.podcast(episode.podcastId)?.let { rulesNow(it.rules).mode } ?: "asIs"

        /** Downloads are for Wi-Fi only and there is none, so [episode] waits for its download. */
        fun heldForWifi(episode: Episode): Boolean =
            GalratorApp.settings.v.wifiOnly && !Connection.wifi && !episode.isDownloaded

        /** The episodes that can run now, in the order they run; runnable leaves out those held for Wi-Fi. */
        fun queue(lib: Library): List<Episode> = lib.runnable()

        /**
         * Stops the edit of [id]: the running one is cancelled (runEpisodeJob then clears its
         * request); a queued one goes back to idle and out of the queue.
         */
        fun stop(id: String) {
            if (EditRunner.current.value == id) {
                EditRunner.stopped.add(id)
                EditRunner.currentJob?.cancel()
            } else {
                GalratorApp.lib.updateEpisode(id) { if (it.state.isBusy) EditState().applyTo(it).copy(editRequested = false) else it }
            }
        }

        /** Restarts the running edit when it transcribes on the device, so it moves to Groq. */
        fun restartIfOnDevice() {
            if (GalratorApp.currentFileName != null) EditRunner.currentJob?.cancel()
        }

        /**
         * Queues again the finished, unplayed downloads that were edited with less than their
         * show's mode now allows (no transcript, or no AI pass), once transcription or the AI
         * editor becomes ready.
         */
        suspend fun editPlain() = withContext(Dispatchers.IO) {
            val lib = GalratorApp.lib
            for (e in lib.data.episodes.values) {
                if (!e.state.isDone || e.played || !e.isDownloaded) continue
                val mode = modeNow(e)
                if (mode == "asIs") continue
                val a = lib.analysis(e.id)
                val plain = a == null || a.transcript.isEmpty() || (mode != "transcript" && !a.contentChecked)
                if (plain) lib.updateEpisode(e.id) { EditState("queued").applyTo(it).copy(editRequested = true) }
            }
        }

        /** Makes sure the finished [episode] has a transcript, queueing it for one if it has none. */
        suspend fun transcribe(episode: Episode) {
            val lib = GalratorApp.lib
            val a = withContext(Dispatchers.IO) { lib.analysis(episode.id) }
            if (a != null && a.transcript.isNotEmpty()) return
            lib.updateEpisode(episode.id) { EditState("queued").applyTo(it).copy(editRequested = true) }
            kick(GalratorApp.app)
        }
    }

    /**
     * Built on the "work" channel; onCreate calls channels(this) before building the first
     * notification.
     */
    fun progressNotification(text: String): Notification = Notification
        .Builder(this, "work")
        .setSmallIcon(
            R.drawable.ic_notification,
        ).setContentTitle("Editing")
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(openIntent(this, null))
        .build()
}
