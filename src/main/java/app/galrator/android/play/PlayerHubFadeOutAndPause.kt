/*
 * Runs the sleep timer's last stretch as a coroutine. Every 250 ms it sets the hub's sleep gain
 * from the time left and re-applies muting, then it pauses, restores full gain and clears the
 * timer state. For example, 5 000 ms left gives a gain of 0.5, and 30 000 ms clamps to 1.
 */
package app.galrator.android.play

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Fade the volume to zero over the final 10 s before [at], then pause and reset the gain.
 *
 * While the deadline is ahead, the sleep gain is the remaining fraction of the fade, so it
 * reaches zero when the deadline passes.
 */
internal suspend fun CoroutineScope.fadeOutAndPause(hub: PlayerHub, at: Long) {
    while (isActive) {
        val left = at - System.currentTimeMillis()
        if (left <= 0) break
        hub.sleepGain = (left.toFloat() / 10_000f).coerceIn(0f, 1f)
        hub.applyMute(hub.player.getCurrentPosition() / 1000.0)
        delay(250)
    }
    if (!isActive) return  // cancelled before the deadline
    hub.player.pause()
    hub.sleepGain = 1f; hub.applyMute(hub.player.getCurrentPosition() / 1000.0) // undo the dimming
    // The timer has run out, so there is no paused time left to reseat.
    hub.sleepLeftWhilePaused = null
    val clear = hub.ui.value.copy(sleepAt = null, sleepPausedLeftMs = null)
    hub.ui.value = clear
}
