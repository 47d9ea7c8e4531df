/*
 * Starts the back camera for setup-code scanning while scanning is on, showing a preview in the
 * given view and sending analysis frames to a QR analyzer on the background executor. Camera work waits
 * until the provider future completes on the main executor. Decoded text is handed to
 * QrCodeHandler on the main thread. The returned disposal marks the effect as disposed and unbinds
 * any provider that was obtained, so a future that completes late does nothing once the effect is
 * gone.
 */
package app.galrator.android.ui

import android.util.Size
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import app.galrator.android.Nav
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader

/**
 * Works as a DisposableEffect body in function form. All mutable state is owned by the caller and
 * shared with every QrCodeHandler this class creates.
 */
class ScanSetupCameraEffect(private val context: android.content.Context,
                            private val scanning: MutableState<Boolean>,
                            private val service: java.util.concurrent.ExecutorService,
                            private val message: MutableState<String?>,
                            private val view: androidx.camera.view.PreviewView,
                            private val scope: kotlinx.coroutines.CoroutineScope,
                            private val failedCode: MutableState<String?>,
                            private val failedUntil: MutableState<Long>,
                            private val checking: MutableState<Boolean>,
                            private val lastOther: MutableState<String?>,
                            private val nav: Nav,
                            private val owner: androidx.lifecycle.LifecycleOwner) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        // Set on dispose and read in the listener. The future can complete after disposal, and
        // without this check the camera would be bound for a screen that is already gone.
        val disposed = java.util.concurrent.atomic.AtomicBoolean(false)
        // Stays null until the listener succeeds, so disposing before then unbinds nothing.
        var provider: androidx.camera.lifecycle.ProcessCameraProvider? = null
        // When scanning is off, no camera is requested and dispose only sets the flag.
        if(scanning.value) {
          val future = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(context)
          val gate = QrAnalyzer()
          future.addListener({
              if(disposed.get()) return@addListener
              // A failed future, or a device without a back camera, gives null instead of
              // throwing, which leads to the unavailable message.
              val got = runCatching { future.get().takeIf { it.hasCamera(androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA) } }.getOrNull()
              if(got == null)
                  message.value = "The camera isn't available."
              else {
                provider = got
                val preview = androidx.camera.core.Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                // Asks for frames near 640x480, falling back to the closest higher size and then a
                // lower one. Keeping only the latest frame drops frames while the analyzer is busy
                // instead of queuing them.
                val analysis = androidx.camera.core.ImageAnalysis.Builder()
                        .setResolutionSelector(androidx.camera.core.resolutionselector.ResolutionSelector.Builder()
                                .setResolutionStrategy(androidx.camera.core.resolutionselector.ResolutionStrategy(Size(640, 480),
                                        androidx.camera.core.resolutionselector.ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)).build())
                        .setBackpressureStrategy(androidx.camera.core.ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                val mainExecutor = ContextCompat.getMainExecutor(context)
                // Decoded text is handled back on the main thread
                gate.onText = { text: String -> mainExecutor.execute(QrCodeHandler(text, scope, checking, failedCode, failedUntil, lastOther, message, nav)) }
                gate.reader = MultiFormatReader().apply { setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))) }
                analysis.setAnalyzer(service, gate)
                runCatching {
                    // Unbinding first clears earlier use cases from the process-wide provider
                    // before preview and analysis are bound to the owner's lifecycle. A failure in
                    // either step shows the start error.
                    got.unbindAll()
                    got.bindToLifecycle(owner, androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                }.onFailure { message.value = "The camera couldn't start." }
              }
          }, ContextCompat.getMainExecutor(context))
        }
        return disposableEffectScope.onDispose {
            disposed.set(true)
            provider?.unbindAll()
        }
    }
}
