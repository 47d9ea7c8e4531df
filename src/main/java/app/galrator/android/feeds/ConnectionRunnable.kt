/*
 * Applies a boolean to one of four targets picked by classId: a callback tied to the shared
 * Connection.wifi flag, a Camera2CameraImpl, a Camera2CameraControl, or the player reached through
 * a SurfaceRequest$4. run casts target according to classId, so the caller's pairing of target and
 * classId must match or run throws ClassCastException.
 */
package app.galrator.android.feeds

import androidx.camera.camera2.internal.Camera2CameraImpl
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.core.`ImageAnalysis$$ExternalSyntheticLambda0`
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.`Preview$$ExternalSyntheticLambda0`
import androidx.camera.core.`SurfaceRequest$4`
import androidx.camera.core.impl.utils.futures.Futures
import androidx.media3.exoplayer.ExoPlayerImpl
import androidx.media3.exoplayer.`ExoPlayerImpl$$ExternalSyntheticLambda16`

import kotlin.math.getFuture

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
                val impl = target as Camera2CameraImpl
                impl.mIsActiveResumingMode = flag
                // The camera is forced open only when resuming mode is switched on and mState is
                // 4; switching it off only records the flag.
                if (flag && impl.mState == 4) {
                    impl.tryForceOpenCameraDevice(false)
                }
            }
            2 -> {
                val camera2CameraControl = target as Camera2CameraControl
                // Comparing first makes a repeat call with the same flag a no-op, so a pending
                // update is not submitted twice.
                if (camera2CameraControl.mIsActive != flag) {
                    camera2CameraControl.mIsActive = flag
                    if (camera2CameraControl.mIsActive) {
                        if (camera2CameraControl.mPendingUpdate) {
                            Futures.nonCancellationPropagating(
                                getFuture(`ImageAnalysis$$ExternalSyntheticLambda0`(2, camera2CameraControl.mCamera2CameraControlImpl)))
                                .addListener(
                                    `Preview$$ExternalSyntheticLambda0`(9, camera2CameraControl),
                                    camera2CameraControl.mExecutor)
                            // Cleared after the future is scheduled so a later reactivation does
                            // not resubmit the same update.
                            camera2CameraControl.mPendingUpdate = false
                        }
                    } else {
                        val exception = ImageCaptureException("The camera control has became inactive.")
                        val mCompleter = camera2CameraControl.mCompleter
                        // Going inactive fails any outstanding completer with the exception and
                        // drops it, so it is completed at most once.
                        if (mCompleter != null) {
                            mCompleter.setException(exception)
                            camera2CameraControl.mCompleter = null
                        }
                    }
                }
            }
            else -> {
                val request = target as `SurfaceRequest$4`
                val player = (request.`val$surface` as ExoPlayerImpl.ComponentListener).`this$0`
                // Listeners get event 23 only when the value actually changes.
                if (player.skipSilenceEnabled != flag) {
                    player.skipSilenceEnabled = flag
                    val launcher = `ExoPlayerImpl$$ExternalSyntheticLambda16`(2, flag)
                    player.listeners.sendEvent(23, launcher)
                }
            }
        }
    }
}
