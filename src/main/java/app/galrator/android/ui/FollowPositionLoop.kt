/*
 * Drives the followed playback position: each pass reads the player, stores the snapped value in
 * pos, then sleeps until the next mark, scaled by speed.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.State

import app.galrator.android.SharedHelpers
import app.galrator.android.play.PlayerHub

import kotlinx.coroutines.delay

/**
 * "Following": polls the engine's position and publishes it snapped to [marks], waiting
 * until the next mark each time (between 30 ms and 1 s). Stops once playback is not both
 * playing and resumed, or no mark lies ahead.
 */
internal suspend fun followPositionLoop(
    hub: PlayerHub,
    ui: PlayerHub.Ui,
    marks: List<Double>,
    pos: MutableDoubleState,
    resumed: State<Boolean>,
) {
    while (true) {
        // Looks 0.4 s ahead of the engine's reported position.
        val t = hub.player.currentPosition / 1000.0 + 0.4
        pos.doubleValue = SharedHelpers.snapped(marks, t)
        val nextInMs = if (ui.playing && resumed.value) nextMarkMs(marks, t, ui.speed) else null
        if (nextInMs == null) break
        delay(nextInMs)
    }
}

/** Milliseconds until the first mark after [position] at playback [speed], kept within
 *  30 ms..1 s; null when no mark follows. */
internal fun nextMarkMs(marks: List<Double>, position: Double, speed: Float): Long? {
    // Past an exact match, or at the insertion point.
    val found = marks.binarySearch(position)
    // binarySearch needs marks sorted ascending. For marks [10, 12] and position 10.4 it returns
    // -2, giving index 1 (mark 12); an exact hit on 12 gives index 2, past the end, so the result
    // is null.
    val next = marks.getOrNull(if (found >= 0) found + 1 else -found - 1) ?: return null
    // Continuing the example at speed 2: (12 − 10.4) / 2 = 0.8 s, which gives 800 ms. A speed of 0
    // gives infinity, which is clamped to 1000 ms.
    return (((next - position) / speed) * 1000).toLong().coerceIn(30L, 1_000L)
}
