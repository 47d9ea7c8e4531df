/*
 * Turns one stretch of an audio track into timed transcript lines and a loudness profile, then
 * derives quiet spans from that profile. decodePart drives a MediaExtractor into a MediaCodec
 * decoder. It downmixes each decoded buffer to mono and resamples it to 16 kHz by linear
 * interpolation. Every resampled sample goes both to a 20 ms RMS accumulator and to a 16-bit
 * buffer for the Vosk recognizer, whose JSON results pass through words. threshold and silences
 * work only on the returned dB array. loadModel must supply a Model before decodePart can
 * transcribe; passing null yields levels alone, and the loaded model and its profile flag are
 * process-wide state held in this object.
 */
package app.galrator.android.edit

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import app.galrator.android.feeds.StoppedException
import app.galrator.android.model.Line
import app.galrator.android.model.Span
import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.log10
import kotlin.math.max
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.vosk.LibVosk
import org.vosk.LogLevel
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.StorageService

/**
 * silences and threshold assume each dB value covers WIN / SAMPLE_RATE = 0.02 s, so changing
 * either constant shifts every span time.
 */
private const val WIN = 320          // ≈20 ms at 16 kHz

private const val VOSK_MODEL_DIR = "model"

/**
 * The rate the recognizer is built for, and the rate every decoded stream is resampled to,
 * whatever the source rate.
 */
private const val SAMPLE_RATE = 16_000

/**
 * Offline speech recognition via a bundled Vosk model, plus a per-window RMS profile of the audio.
 * [decodePart] decodes one stretch of a track into timed transcript lines and levels; [threshold]
 * and [silences] turn the levels into quiet spans.
 */
object AudioPass {
    /** One decoded stretch of audio: its start (s), Vosk's transcript lines and the RMS profile (dB) per ≈20 ms window. */
    class Part(val offset: Double, val lines: List<Line>, val windows: FloatArray)

    /** A whole file's pass: its duration (s), the transcript lines and the quiet spans. */
    class Result(val duration: Double, val lines: List<Line>, val silences: List<Span>)

    // One model at a time, keyed on [modelFast] so a profile switch rebuilds it.
    var model: Model? = null
    /**
     * Null until loadModel first succeeds; it is only ever set together with model.
     */
    var modelFast: Boolean? = null

    val workerTids = ConcurrentHashMap.newKeySet<Int>()
    /**
     * Volatile so a write on one thread is seen on others without locking; it starts at the
     * platform's default thread priority.
     */
    @Volatile var workerPriority = android.os.Process.THREAD_PRIORITY_DEFAULT

    /**
     * Decode track [trackIdx] of [file] from [fromUs] up to [toUs] (to the end when [Long.MAX_VALUE])
     * into a [Part], polling [cancelled] and reporting [onProgress] (0…1, at most every ≈2 s of audio).
     * Throws [StoppedException] when [cancelled] returns true, and rethrows decode failures.
     */
    fun decodePart(
        file: File, trackIdx: Int, fromUs: Long, toUs: Long, m: Model?,
        cancelled: () -> Boolean, onProgress: (Double) -> Unit
    ): Part {
        // Only trackIdx is selected, so readSampleData returns samples of that track alone.
        val ex = MediaExtractor(); ex.setDataSource(file.path); ex.selectTrack(trackIdx)
        val chosenFmtHost = ex.getTrackFormat(trackIdx)
        // Seeking to the previous sync point can land before fromUs; the output check further down
        // drops those early frames.
        if (fromUs > 0) ex.seekTo(fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC) // keep-range only
        // The decoder is chosen from the track's own MIME type and configured with that same
        // format, with no output surface, since only PCM is read.
        val codec = MediaCodec.createDecoderByType(chosenFmtHost.getString(MediaFormat.KEY_MIME)!!)
        codec.configure(chosenFmtHost, null, null, 0); codec.start()
        // Built at SAMPLE_RATE because all audio is resampled to that rate before acceptWaveForm
        // sees it.
        val rec = m?.let { Recognizer(it, SAMPLE_RATE.toFloat()) }
        rec?.setWords(true)   // per-word timing in the results
        // `m == null` decodes the RMS profile only.
        val out = ArrayList<Line>()
        // RMS profile in dB, one value per WIN samples
        val dbBuf = ArrayList<Float>(4096)
        // accSumSq and accN accumulate one WIN window of squared samples; accStartPts is the first
        // kept output buffer's time in seconds, -1 until then, and it offsets every recognizer
        // result.
        var accSumSq = 0.0; var accN = 0; var accStartPts = -1.0
        // re-read after each output-format event
        var sampleRate = chosenFmtHost.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        // Channel count of the decoded stream; each frame holds this many interleaved samples.
        var monoCh = chosenFmtHost.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // Output is read as 16-bit shorts unless a format-change event reports float PCM.
        var isFloat = false
        val bufPcm = ShortArray(8192); var bufN = 0
        // When acceptWaveForm reports a finished utterance, its result is converted at once so
        // later input cannot replace it; the buffer is emptied either way, also when there is no
        // recognizer.
        fun flushRec() {
            if (bufN == 0) return
            if (rec != null && rec.acceptWaveForm(bufPcm, bufN)) out.addAll(words(rec.result, accStartPts))
            bufN = 0
        }
        fun pushMono(v: Float) {
            // Every WIN samples close one window: its mean square becomes 10·log10 dB, floored at
            // 1e-12 so digital silence reads -120 dB rather than negative infinity. A trailing
            // partial window is never emitted.
            accSumSq += v * v; accN++
            if (accN == WIN) { dbBuf += (10 * log10(max(accSumSq / WIN, 1e-12))).toFloat(); accSumSq = 0.0; accN = 0 }
            // Clamped to [-1,1] before scaling so float PCM above full scale cannot wrap when
            // narrowed to Short.
            bufPcm[bufN++] = (v.coerceIn(-1f, 1f) * 32767f).toInt().toShort()
            if (bufN == bufPcm.size) flushRec()
        }
        val info = MediaCodec.BufferInfo()
        // progress runs over the decoded range (the rest of the track when open-ended)
        val trackDurUs = try { chosenFmtHost.getLong(MediaFormat.KEY_DURATION) } catch (e: Throwable) { 0L }
        // Example: an open-ended decode from 30 s of a 90 s track gives 60 s; an unknown duration
        // gives 0, which suppresses intermediate progress and leaves only the final 1.0.
        val progTotalUs = if (toUs == Long.MAX_VALUE) max(0L, trackDurUs - fromUs) else toUs - fromUs
        var progEmittedUs = 0L
        // downmix-to-mono frac accumulator
        var mixPrevMono = 0f
        // mixPrevMono and mixPos carry the last mono sample and the interpolation position across
        // output buffers, so resampling continues across buffer boundaries.
        var mixPos = 0.0
        var inputDone = false
        try {
            while (true) {
                // checked on every poll so the caller can stop the decode between buffers
                if (cancelled()) throw StoppedException()
                if (!inputDone) {
                    // Input and output are serviced in the same loop with 10 ms timeouts, so
                    // neither side blocks the other.
                    val ii = codec.dequeueInputBuffer(10_000)
                    if (ii >= 0) {
                        val buf = codec.getInputBuffer(ii)!!
                        val sz = ex.readSampleData(buf, 0)
                        // Input stops at the first sample at or after toUs, or when the extractor
                        // runs dry (negative size); one empty end-of-stream buffer is then queued
                        // and no further input is offered.
                        if (sz >= 0 && ex.sampleTime < toUs) {
                            codec.queueInputBuffer(ii, 0, sz, ex.sampleTime, 0); ex.advance()
                        } else {
                            codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputDone = true
                        }
                    }
                }
                val oi = codec.dequeueOutputBuffer(info, 10_000)
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Format events carry no buffer, so the loop continues without releasing one;
                    // the new rate, channel count and encoding apply to every later buffer.
                    val f = codec.outputFormat; sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE); monoCh = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    isFloat = f.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        f.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    continue
                }
                // Other negative results, such as a timeout with no output ready, just go round
                // the loop again.
                if (oi < 0) continue
                val eos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                if (info.size > 0 && info.presentationTimeUs >= fromUs - 30_000) {   // drop any frame wholly before the keep-range
                    // The first kept buffer fixes the part's start time, and all recognizer word
                    // times are measured from it.
                    if (accStartPts < 0) accStartPts = info.presentationTimeUs / 1e6
                    val ob = codec.getOutputBuffer(oi)!!
                    ob.position(info.offset); ob.limit(info.offset + info.size)
                    // Views are taken over position..limit, so only this buffer's payload is read,
                    // in the native order the decoder writes.
                    val bb = ob.order(ByteOrder.nativeOrder()); val sb = if (isFloat) null else bb.asShortBuffer(); val fb = if (isFloat) bb.asFloatBuffer() else null
                    val n = if (sb != null) sb.remaining() else fb!!.remaining()
                    val frames = n / monoCh        // sample frames = n / channels
                    // Source frames per output sample: 48 kHz gives 3, 8 kHz gives 0.5.
                    val frac = sampleRate.toDouble() / SAMPLE_RATE   // output sample-rates → SAMPLE_RATE samples
                    // mono mix + resample
                    var prevMono = mixPrevMono
                    var pos = mixPos              // resample down to SAMPLE_RATE
                    fun monoAt(fi: Int): Float {
                        var sum = 0f
                        val off = fi * monoCh
                        for (c in 0 until monoCh) sum += if (sb != null) sb[off + c] / 32768f else fb!![off + c]
                        return sum / monoCh
                    }
                    // Trace at 48 kHz: pos starts at 0, one sample is pushed and pos becomes 3;
                    // losing 1 per frame, it takes two more frames to fall below 1, so every third
                    // frame yields one output. At 8 kHz two samples are pushed per frame, the
                    // second halfway between the previous and current value.
                    for (fi in 0 until frames) {
                        val curMono = monoAt(fi)
                        while (pos < 1.0) { pushMono(prevMono + (curMono - prevMono) * pos.toFloat()); pos += frac }
                        pos -= 1.0; prevMono = curMono
                    }
                    mixPrevMono = prevMono
                    mixPos = pos
                    // A report fires when the buffer time moves more than 2 s past the last one;
                    // since that starts at 0, a decode starting later reports on its first kept
                    // buffer.
                    if (progTotalUs > 0 && info.presentationTimeUs - progEmittedUs > 2_000_000) {
                        onProgress(minOf(1.0, (info.presentationTimeUs - fromUs).toDouble() / progTotalUs))
                        progEmittedUs = info.presentationTimeUs
                    }
                }
                // Every dequeued buffer goes back to the codec, dropped and empty ones included;
                // otherwise the decoder runs out of output buffers.
                codec.releaseOutputBuffer(oi, false)
                if (eos) break
            }
            // Flushes the partial PCM buffer, then finalResult collects whatever the recognizer
            // still holds; 1.0 is reported only on normal completion.
            flushRec(); if (rec != null) out.addAll(words(rec.finalResult, accStartPts))
            onProgress(1.0)
        } finally {
            // Release decoder, extractor and recognizer on completion and on failure alike.
            try { codec.stop() } catch (_: Throwable) {}
            codec.release(); ex.release(); rec?.close()
        }
        // A part that kept no output leaves accStartPts at -1 and so starts at 0.
        return Part(max(0.0, accStartPts), out, dbBuf.toFloatArray())
    }

    /**
     * [decodePart] on a pool thread that runs at [workerPriority] and is listed in [workerTids]
     * meanwhile, so a priority change reaches it; its progress goes into slot [index] of the
     * shared [progress] and on to [onProgress] as the mean over all parts.
     */
    fun scanPart(
        file: File, trackIdx: Int, fromUs: Long, toUs: Long, m: Model?, cancelled: () -> Boolean,
        progress: DoubleArray, index: Int, onProgress: (Double) -> Unit
    ): Part {
        val tid = android.os.Process.myTid()
        workerTids += tid
        try {
            android.os.Process.setThreadPriority(workerPriority)
            return decodePart(file, trackIdx, fromUs, toUs, m, cancelled, partProgress(progress, index, onProgress))
        } finally {
            workerTids -= tid
        }
    }

    /** RMS profile (dB) → [start,end] spans (s) where the level stays below [thr] for at least [minSec]. */
    fun silences(db: FloatArray, keepFrom: Double, thr: Float, minSec: Double = 0.3): ArrayList<Span> {
        // startI marks the first window of the current quiet run, and is -1 while the level is
        // loud.
        val out = ArrayList<Span>(); var startI = -1
        // The quotient is truncated toward zero, so minSec 0.25 gives 12 windows.
        val minWin = (minSec / 0.02).toInt()
        for (i in db.indices) {
            if (db[i] < thr) { if (startI < 0) startI = i }
            else if (startI >= 0) {
                // The span ends at the start of the first loud window, and shorter runs are
                // dropped. Example: windows 5–19 quiet with keepFrom 10 give 10.10–10.40 s when 15
                // windows suffice.
                if (i - startI >= minWin) out += Span(keepFrom + startI * 0.02, keepFrom + i * 0.02)
                startI = -1
            }
        }
        // A run still open at the end closes at the end of the profile.
        if (startI >= 0 && db.size - startI >= minWin) out += Span(keepFrom + startI * 0.02, keepFrom + db.size * 0.02)
        return out
    }

    /** Quiet threshold = the file's own p10 level + 12 dB, clamped to [-60,-35] dB. */
    fun threshold(db: FloatArray): Float {
        if (db.size < 50) return -60f   // enough frames for a real p10, else the safe default
        // sorted() works on a copy and leaves db untouched; index size/10 is the 10th percentile.
        // Example: with 100 windows and the eleventh-lowest at -70 dB the threshold is -58, while
        // a noisy file whose p10 is -30 is capped at -35.
        return db.sorted()[db.size / 10].plus(12f).coerceAtLeast(-60f).coerceAtMost(-35f)
    }

    /**
     * Vosk result JSON → [Line]s of up to 20 words or about 10 s each, shifted by [base] seconds.
     */
    fun words(resultJson: String, base: Double): List<Line> {
        // an unset (negative) base counts as zero
        val base = max(0.0, base)
        // Malformed JSON, or an object without a result array, yields no lines.
        val arr = try { Json.parseToJsonElement(resultJson).jsonObject["result"]?.jsonArray } catch (e: Throwable) { null } ?: return emptyList()
        val lines = ArrayList<Line>(); val sb = StringBuilder()
        var lineStart = -1.0; var lineEnd = 0.0; var n = 0
        for (w in arr) {
            val o = w.jsonObject
            // Entries lacking a numeric start or a word are skipped; a missing end falls back to
            // the start.
            val s = o["start"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: continue
            val e = o["end"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: s
            val word = o["word"]?.jsonPrimitive?.content ?: continue
            // A line closes before the next word is added once it holds 20 words, or when that
            // word starts more than 10 s after the line began; 25 quick words give lines of 20 and
            // 5.
            if (lineStart >= 0.0 && (n >= 20 || s - lineStart > 10.0)) {
                lines += Line(base + lineStart, base + lineEnd, sb.toString()); sb.setLength(0); n = 0; lineStart = -1.0
            }
            if (lineStart < 0.0) lineStart = s
            if (sb.isNotEmpty()) sb.append(' ')
            // lineEnd follows the last word added, so each line spans its first start to its last
            // end.
            sb.append(word); n++; lineEnd = e
        }
        if (lineStart >= 0.0) lines += Line(base + lineStart, base + lineEnd, sb.toString())
        return lines
    }

    /**
     * Load the bundled US-English model, unpacked from app assets on first use (see
     * [StorageService.unpack]), and rewrite its `conf/model.conf` for the chosen decoder profile:
     * [aggressive] picks a narrower, faster search (max-active 1500, beam 7.5, lattice-beam 1.5)
     * over the default (3000, 10.0, 2.0). The loaded model is reused while the profile is unchanged;
     * switching closes it and builds a new one.
     */
    suspend fun loadModel(context: Context, aggressive: Boolean): Model {
        // With the same profile already loaded, the cached model is returned without touching
        // disk.
        model?.let { if (modelFast == aggressive) return it }
        LibVosk.setLogLevel(LogLevel.WARNINGS)   // keep the engine's logging quiet
        // Bridges the callback-based unpack into the coroutine: success resumes with the model,
        // and failure resumes with an IOException carrying the cause's message.
        val src = suspendCancellableCoroutine<Model> { cont ->
            StorageService.unpack(context, "model-en-us", "model",
                { src -> cont.resume(src) },
                { e -> cont.resumeWithException(IOException("Couldn't load the speech model: ${(e as IOException).message}")) })
        }
        src.close()        // unpack hands back a model with the stock conf; we rebuild below with our own
        // single slot: release the previous profile's model, and hold none until the new one loads
        model?.close(); model = null
        // The unpacked model sits either in model/model-en-us or directly in model/.
        val root = File(context.getExternalFilesDir(null), VOSK_MODEL_DIR)
        val nested = File(root, "model-en-us")
        // Whichever directory holds conf decides the layout.
        val modelDir = if (File(nested, "conf").isDirectory) nested else root
        // Written before the Model is built, so the new model is constructed with this profile's
        // settings.
        File(File(modelDir, "conf"), "model.conf").writeText(buildString {
            append("--min-active=200\n")
            append(if (aggressive) "--max-active=1500\n" else "--max-active=3000\n")
            append(if (aggressive) "--beam=7.5\n" else "--beam=10.0\n")
            append(if (aggressive) "--lattice-beam=1.5\n" else "--lattice-beam=2.0\n")
            append("--acoustic-scale=1.0\n")
            append("--frame-subsampling-factor=3\n")
            append("--endpoint.silence-phones=1:2:3:4:5:6:7:8:9:10\n")
            append("--endpoint.rule2.min-trailing-silence=0.5\n")
            append("--endpoint.rule3.min-trailing-silence=0.75\n")
            append("--endpoint.rule4.min-trailing-silence=1.0\n")
        })
        // model and modelFast are set together, only after the new model loads, which keeps the
        // reuse check above consistent.
        return Model(modelDir.absolutePath).also { model = it; modelFast = aggressive }
    }
}
