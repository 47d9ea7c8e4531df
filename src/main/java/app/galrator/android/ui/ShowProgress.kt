/*
 * Loops until its coroutine is cancelled, rewriting the shown text from the shared progress
 * counters every three seconds.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState

import app.galrator.android.Move

import kotlinx.coroutines.delay

/** Refreshes the progress line every 3 s: "X of Y" as sizes, or "Getting ready" until the total is known. */
internal suspend fun showProgressText(progress: Move.Progress, shown: MutableState<String>) {
    while (true) {
        // A total of 0 or less counts as not yet known.
        shown.value = if (progress.total > 0) "${size(progress.done)} of ${size(progress.total)}" else "Getting ready"
        delay(3_000)
    }
}
