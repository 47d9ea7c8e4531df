/*
 * Runs queued episodes strictly one after another inside the caller's scope. Each one is launched
 * on Dispatchers.Default and awaited before the next is picked. EditRunner.current and
 * EditRunner.currentJob hold that episode's id and Job only while it runs.
 */
package app.galrator.android.edit

import android.content.Context

import app.galrator.android.GalratorApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drains the edit queue one episode at a time: take the first runnable episode, run it, repeat
 * until none is left or the scope is cancelled. Publishing the current id lets the UI show which
 * episode is being worked on.
 */
internal class RunQueueLambda(
    private val ctx: Context,
    private val status: (StatusEvent) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // The runnable list is read again on every pass, so episodes queued mid-run are picked
            // up; an empty list ends the loop.
            val next = GalratorApp.lib.runnable().firstOrNull() ?: break
            EditRunner.current.value = next.id
            val kill =
                scope.launch(Dispatchers.Default) {
                    runEpisodeJob(ctx, next, status)
                }
            EditRunner.currentJob = kill
            // Cleared in finally, so a drain cancelled mid-episode leaves no stale current behind.
            try {
                kill.join()
            } finally {
                EditRunner.currentJob = null
                EditRunner.current.value = null
            }
        }
    }
}
