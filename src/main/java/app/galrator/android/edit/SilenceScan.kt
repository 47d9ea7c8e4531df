/*
 * Finds the first audio track of a file and scans it on a thread pool in one or three time ranges.
 * AudioPass.scanPart fills a shared progress array and reports through progress. The
 * per-part level windows are joined to compute one threshold for the whole file. Silences are then
 * found per part at each part's offset, and recognized lines are merged in start order. The result
 * pairs these with the duration in seconds.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.galrator.android.edit

import android.media.MediaExtractor

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

import org.vosk.Model

/**
 * A suspend lambda that scans the audio of [file] for silences and, with a [model],
 * for spoken lines, and returns both with the audio's duration.
 */
internal class SilenceScan(
    val file: File,
    val model: Model?,
    val isStopped: () -> Boolean,
    val stepName: Ref.ObjectRef<String>,
    val stepStart: Ref.LongRef,
    val lastUpdate: Ref.LongRef,
    val id: String,
    val status: (Any?) -> Unit,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return SilenceScan(
            this.file,
            this.model,
            this.isStopped,
            this.stepName,
            this.stepStart,
            this.lastUpdate,
            this.id,
            this.status,
            completion as Continuation<Any?>
        )
    }

    override fun invoke(
        p1: CoroutineScope,
        p2: Continuation<Unit>
    ): Any? {
        return (create(p1, p2 ) as SilenceScan).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val onProgress = { fraction: Double ->
            progress(stepName, stepStart, lastUpdate, id, status, "Scanning", fraction)
        }
        val extractor = MediaExtractor()
        try { extractor.setDataSource(file.path) } catch (e: Throwable) { extractor.release(); throw e }
        // The track is chosen by its MIME prefix, so audio is found even when it is not the first
        // track.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString("mime")?.startsWith("audio/") == true
        }
        if (track == null) {
            extractor.release()
            throw IOException("No audio in this file.")
        }
        val format = extractor.getTrackFormat(track)
        // A missing durationUs gives 0. That forces a single part and the window-based duration at
        // the end.
        val durationUs = if (format.containsKey("durationUs")) format.getLong("durationUs") else 0L
        extractor.release()
        // Files longer than eight minutes with a model are scanned in three parallel parts.
        val parts = if (model != null && durationUs > 480_000_000L) 3 else 1
        val progress = DoubleArray(parts)
        val pool = Executors.newFixedThreadPool(parts)
        val results = try {
            val futures = (0 until parts).map { k ->
                val start = if (parts == 1) 0L else k * durationUs / parts
                // The last range is open-ended, so audio past the reported duration, or lost to
                // integer division, is still scanned.
                val end = if (k == parts - 1) Long.MAX_VALUE else (k + 1) * durationUs / parts
                pool.submit<AudioPass.Part> {
                    AudioPass.scanPart(file, track, start, end, model, isStopped, progress, k, onProgress)
                }
            }
            futures.map {
                try {
                    it.get()
                } catch (ex: ExecutionException) {
                    // Unwrapping rethrows the part's own error rather than the executor's wrapper.
                    throw ex.cause ?: ex
                }
            }
        } finally {
            // Runs on both success and failure, interrupting parts that are still running after
            // another part has thrown.
            pool.shutdownNow()
        }
        val total = results.sumOf { it.windows.size }
        val windows = FloatArray(total)
        var at = 0
        for (part in results) {
            System.arraycopy(part.windows, 0, windows, at, part.windows.size)
            at += part.windows.size
        }
        // The threshold comes from all windows together, so every part judges silence by the same
        // level.
        val threshold = AudioPass.threshold(windows)
        // Silences keep part order because the futures are collected by index, while lines are
        // sorted by their start.
        val silences = results.flatMap { AudioPass.silences(it.windows, it.offset, threshold) }
        val lines = results.flatMap { it.lines }.sortedBy { it.start }
        // Without a known duration, each window counts 20 ms.
        val duration = if (durationUs > 0L) durationUs / 1E06 else total * 0.02
        // Duration is in seconds: 900_000_000 µs gives 900.0, and with no duration 45_000 windows
        // also give 900.0.
        return AudioPass.Result(duration, lines, silences)
    }
}
