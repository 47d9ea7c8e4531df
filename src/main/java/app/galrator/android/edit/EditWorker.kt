/*
 * A WorkManager worker that drains the edit queue in the background and then reschedules itself.
 * While a Move is in progress it finishes at once and still reports success.
 */
package app.galrator.android.edit

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

internal class EditWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // A Move owns the device right now, so don't start edit work on top of it.
        if (app.galrator.android.Move.state != app.galrator.android.Move.State.NONE) return Result.success()
        EditRunner.runQueue(applicationContext, false, EditEvent::logFrom)
        // Re-arm the next scheduled run once the queue is drained.
        scheduleNextRetry(applicationContext)
        // Both paths return success, so WorkManager never retries this run on its own.
        return Result.success()
    }
}
