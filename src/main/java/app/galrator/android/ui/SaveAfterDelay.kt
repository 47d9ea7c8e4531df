/*
 * Debounced save: after 1.5 s it writes the text current at that moment under showId and marks it
 * saved. Cancelling during the delay skips both steps.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun saveAfterDelay(
    showId: String,
    text: MutableState<String>,
    saved: MutableState<Boolean>,
) {
    delay(1_500)
    write(showId, text.value)
    saved.value = true
}
