/*
 * Applies a boolean to one of four targets picked by classId: a callback tied to the shared
 * Connection.wifi flag, a camera (resuming mode), a Camera2CameraControl (active), or an ExoPlayer
 * (skip silence). run casts target according to classId, so the caller's pairing of target and
 * classId must match or run throws ClassCastException.
 */
package app.galrator.android.feeds

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.core.impl.CameraInternal
import androidx.media3.exoplayer.ExoPlayer

/// Runnable shared by several call sites; classId selects which action runs.
class ConnectionRunnable(
    private val target: Any,
    private val flag: Boolean,
    private val classId: Int
) : Runnable {

    /**
     * This constructor always selects classId 0, so the callback is only ever used by the Wi-Fi
     * branch.
     */
    constructor(flag: Boolean, onWifi: () -> Unit) : this(onWifi, flag, 0)

    override fun run() {
        when (classId) {
            0 -> {
                val conn = target as Function0<*>
                val wasWifi = Connection.wifi
                Connection.wifi = flag
                // The callback fires only on a false-to-true change of Connection.wifi, so posting
                // true twice runs it once, and posting false never runs it.
                if (flag && !wasWifi) { conn() }
            }
            1 -> {
                val impl = target as CameraInternal
                // The camera is forced open only when resuming mode is switched on while it waits
                // to reopen; switching it off only records the flag.
                impl.setActiveResumingMode(flag)
            }
            2 -> {
                val camera2CameraControl = target as Camera2CameraControl
                // A repeat call with the same flag is a no-op; going active submits a pending
                // update, going inactive fails an outstanding one.
                camera2CameraControl.setActive(flag)
            }
            else -> {
                val player = target as ExoPlayer
                // Listeners hear of it only when the value actually changes.
                if (player.skipSilenceEnabled != flag) {
                    player.skipSilenceEnabled = flag
                }
            }
        }
    }
}
