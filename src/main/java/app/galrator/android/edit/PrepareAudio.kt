/*
 * Decodes the first audio track, averages each frame's channels to mono and linearly resamples it
 * to 16 kHz. Each resampled sample goes two ways: into a 20 ms level list in dB, and into a 16-bit
 * PCM buffer that is flushed into chunk files through a writer opened on first flush. The nested
 * functions pushMono, push and flushPcm share the loop's counters, so they only work in that
 * order. After decoding, the levels give the silences, and the result holds the duration, the
 * non-empty chunks and those silences.
 */
package app.galrator.android.edit

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import app.galrator.android.feeds.StoppedException
import app.galrator.android.model.EditState
import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import kotlin.jvm.internal.Ref
import kotlin.math.log10
import kotlin.math.max

/**
 * Decodes the file's audio track to 16 kHz mono, spooled into chunk files in [dir], and
 * finds silences in the same pass.
 */
internal suspend fun prepareAudio(
    src: File, dir: File, isStopped: () -> Boolean,
    stepName: Ref.ObjectRef<String>, stepStart: Ref.LongRef, lastUpdate: Ref.LongRef, id: String,
    setState: (EditState) -> Unit,
): CloudTranscribe.Prepared {
    // Clears chunk files left from an earlier run so they cannot mix into this one.
    dir.deleteRecursively()
    dir.mkdirs()

    val extractor = MediaExtractor()
    try { extractor.setDataSource(src.path) } catch (e: Throwable) { extractor.release(); throw e }
    var track = -1
    // The guard keeps the first audio track found, even though the loop visits every track.
    repeat(extractor.trackCount) {
        if (track < 0) {
            val mime = extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) ?: ""
            if (mime.startsWith("audio/")) track = it
        }
    }
    // The extractor (and below, the decoder) is released by hand here because the finally block
    // below is not yet in effect.
    if (track < 0) {
        extractor.release()
        throw IOException("No audio in this file.")
    }
    extractor.selectTrack(track)
    val fmt = extractor.getTrackFormat(track)
    // A duration of 0 means unknown. Progress is then never reported, and the duration is computed
    // from the sample count instead.
    val durationUs = if (fmt.containsKey(MediaFormat.KEY_DURATION)) fmt.getLong(MediaFormat.KEY_DURATION) else 0L
    val codec = try { MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!) } catch (e: Throwable) { extractor.release(); throw e }
    try { codec.configure(fmt, null, null, 0) } catch (e: Throwable) { codec.release(); extractor.release(); throw e }
    codec.start()

    val chunks = ArrayList<CloudTranscribe.Chunk>()
    // One level in dB per 20 ms of 16 kHz audio, for silence detection
    val levels = ArrayList<Float>(if (durationUs > 0) (durationUs / 20_000).toInt() + 16 else 4096)
    var levelSum = 0.0
    var levelCount = 0
    // These come from the track format and are replaced when the decoder reports its actual output
    // format.
    var sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    var channels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    var written = 0L
    var writer: CloudTranscribe.ChunkWriter? = null
    val pcm = ShortArray(4096)
    var pcmLen = 0
    val info = MediaCodec.BufferInfo()
    var lastProgress = 0L
    var prev = 0f
    var outputDone = false
    var inputDone = false
    // Fractional read position between prev and the current input frame, advanced by sampleRate /
    // 16000 for each output sample.
    var pos = 0.0
    var floatPcm = false

    // Writes the buffered PCM to the current chunk file, opening one when needed
    fun flushPcm() {
        if (pcmLen == 0) return
        // Because written already counts the buffered samples, written - pcmLen is the 16 kHz
        // sample index where this buffer starts.
        val current = writer ?: CloudTranscribe.ChunkWriter(File(dir, "chunk-${chunks.size}.m4a")).also {
            writer = it
            chunks.add(CloudTranscribe.Chunk(it.file, (written - pcmLen) / 16000.0))
        }
        current.write(pcm, pcmLen)
        pcmLen = 0
        // A chunk ends after 600 s of 16 kHz audio; the next flush opens the next one.
        if (current.samples >= 9_600_000L) {
            current.finish()
            writer = null
        }
    }

    // Takes one 16 kHz sample: its level for silence detection and its PCM for the chunk files
    fun push(value: Float) {
        levelSum += (value * value).toDouble()
        // 320 samples make 20 ms at 16 kHz. A trailing group of fewer than 320 samples never
        // becomes a level.
        if (++levelCount == 320) {
            levels.add((10 * log10(max(levelSum / levelCount, 1e-12))).toFloat())
            levelSum = 0.0
            levelCount = 0
        }
        // The value is clamped before scaling so it cannot overflow a Short. For example, 0.5
        // becomes 16383.
        pcm[pcmLen++] = (value.coerceIn(-1f, 1f) * 32767f).toInt().toShort()
        written++
        if (pcmLen == pcm.size) flushPcm()
    }

    // Linear resampling of one mono frame at the decoder's rate to 16 kHz
    fun pushMono(value: Float) {
        // Example: at 48 kHz the step is 3, so only every third input frame yields a sample. At 8
        // kHz the step is 0.5, so each frame yields two samples, at pos 0 and at pos 0.5 between
        // prev and value.
        while (pos < 1.0) {
            push((value - prev) * pos.toFloat() + prev)
            pos += sampleRate.toDouble() / 16000
        }
        pos -= 1.0
        prev = value
    }

    // Decode + resample to 16 kHz mono, spooled into chunks; silence rides along
    try {
        while (!outputDone) {
            if (isStopped()) throw StoppedException()
            if (!inputDone) {
                // Waits up to 10 ms. A negative index means no free input buffer yet, and the loop
                // simply comes back.
                val inIdx = codec.dequeueInputBuffer(10_000)
                if (inIdx >= 0) {
                    val buf = codec.getInputBuffer(inIdx)!!
                    val size = extractor.readSampleData(buf, 0)
                    // A negative size means the track has no more samples, so an empty
                    // end-of-stream buffer is queued.
                    if (size < 0) {
                        codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(inIdx, 0, size, extractor.getSampleTime(), 0)
                        extractor.advance()
                    }
                }
            }
            // Any other negative code, such as try-again-later, matches no branch and the loop
            // continues.
            val outIdx = codec.dequeueOutputBuffer(info, 10_000)
            when {
                outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val f = codec.getOutputFormat()
                    sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    // When the key is absent, output is treated as 16-bit shorts.
                    floatPcm = f.containsKey("pcm-encoding") &&
                        f.getInteger("pcm-encoding") == AudioFormat.ENCODING_PCM_FLOAT
                }
                outIdx >= 0 -> {
                    val out = codec.getOutputBuffer(outIdx)!!
                    // Restricts reading to the valid bytes of this buffer, which are interleaved
                    // by channel.
                    out.position(info.offset); out.limit(info.offset + info.size)
                    out.order(ByteOrder.nativeOrder())
                    if (floatPcm) {
                        val fb = out.asFloatBuffer()
                        val frames = fb.remaining() / channels
                        repeat(frames) { f ->
                            var sum = 0f
                            repeat(channels) { c -> sum += fb.get((f * channels) + c) }
                            pushMono(sum / channels)
                        }
                    } else {
                        val sb = out.asShortBuffer()
                        val frames = sb.remaining() / channels
                        repeat(frames) { f ->
                            var sum = 0f
                            // Dividing by 32768 scales a short into [-1, 1).
                            repeat(channels) { c -> sum += sb.get((f * channels) + c) / 32768f }
                            pushMono(sum / channels)
                        }
                    }
                    codec.releaseOutputBuffer(outIdx, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
                    // Progress is reported at most once every 3 s of media time.
                    if (durationUs > 0 && info.presentationTimeUs - lastProgress > 3_000_000) {
                        progress(stepName, stepStart, lastUpdate, id, setState, "Preparing audio",
                            (info.presentationTimeUs.toDouble() / durationUs).coerceAtMost(1.0))
                        lastProgress = info.presentationTimeUs
                    }
                }
            }
        }
        // final partial chunk
        flushPcm()
        writer?.finish()
    } finally {
        // runCatching keeps a failing stop from skipping the releases that follow.
        runCatching { codec.stop() }
        codec.release()
        extractor.release()
        writer?.release()
    }
    val levelArray = levels.toFloatArray()
    // The silence threshold is derived from the same levels it is applied to.
    val silences = AudioPass.silences(levelArray, 0.0, AudioPass.threshold(levelArray))
    // Fallback example: 480,000 written samples give 30 s.
    val duration = if (durationUs > 0) durationUs / 1E6 else written / 16000.0
    // Chunks whose files ended up empty are dropped.
    return CloudTranscribe.Prepared(duration, chunks.filter { it.file.length() > 0L }, silences)
}
