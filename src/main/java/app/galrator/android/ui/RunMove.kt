/*
 * Runs the data move off the main thread and acts on its outcome. On success it resets the move
 * state, restarts the application and recreates the activity. On failure it puts a message in
 * failed for the screen and logs the exception.
 */
package app.galrator.android.ui

import android.util.Log

import androidx.compose.runtime.MutableState

import app.galrator.android.GalratorApp
import app.galrator.android.MainActivity
import app.galrator.android.Move

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runMove(activity: MainActivity, progress: Move.Progress, failed: MutableState<String?>) {
    // Clearing first hides any error left from an earlier attempt while this one runs.
    failed.value = null
    val result = withContext(Dispatchers.IO) { moveResult(activity, progress) }
    if (result.isSuccess) {
        // The move is done: clear its state, restart the app and rebuild the activity.
        Move.state = Move.State.NONE
        (activity.application as GalratorApp).start()
        activity.recreate()
    }
    result.exceptionOrNull()?.let { error ->
        failed.value = error.message ?: "Something went wrong."
        Log.w("Galrator", "Move failed", error)
    }
}
