/*
 * Runs the edit queue inside a foreground service that holds a partial wake lock from onCreate
 * until onDestroy. onStartCommand starts at most one drain loop and one priority watcher on a
 * main-thread scope, and the loop stops the service once the queue empties. onDestroy cancels
 * both, releases the lock and hands any remaining runnable episodes to the scheduled worker.
 * instance exposes the live service while it exists.
 */
package app.galrator.android.edit

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import app.galrator.android.GalratorApp
import app.galrator.android.Move
import app.galrator.android.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the special-use type is passed; older releases call startForeground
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
