/*
 * The values the Groq transcription route passes between its steps: the audio pieces to upload
 * (Chunk, from sliceMp3 or prepareAudio), what a whole decode yields (Prepared), what one upload
 * heard (Heard), an MP3 cut (Sliced) and one MP3 frame (Frame). ChunkWriter encodes 16 kHz mono
 * PCM into one AAC chunk file; prepareAudio and the uuid file's flushPcm both open one per chunk.
 */
package app.galrator.android.edit

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import app.galrator.android.model.Line
import app.galrator.android.model.Span
import app.galrator.android.model.TimedWord
import java.io.File
import java.nio.ByteOrder
import kotlin.math.min

object CloudTranscribe {
    /** One audio file to upload, starting [offset] seconds into the episode. */
    class Chunk(val file: File, val offset: Double)

    /** A decoded episode: its length (s), its chunk files and the quiet spans found on the way. */
    class Prepared(val duration: Double, val chunks: List<Chunk>, val silences: List<Span>)

    /**
     * One upload's answer, in episode time: the lines, the profanity and God's-name spans (null
     * when not worked out), one span per word, and the word timings.
     */
    class Heard(
        val lines: List<Line>,
        val explicit: List<Span>?,
        val pauses: List<Span>,
        val vain: List<Span>?,
        val wordTimings: List<TimedWord>?,
    )

    /** An MP3 cut into pieces, with the summed length of its frames (s). */
    class Sliced(val chunks: List<Chunk>, val seconds: Double)

    /** One MP3 frame: its length in seconds and its byte range in the file. */
    class Frame(val seconds: Double, val offset: Int, val length: Int)

    /**
     * Encodes 16 kHz mono 16-bit PCM into [file] as AAC in an MPEG-4 container. Samples go in
     * through [write] or straight to [encoder]; [drain] moves finished frames into the file, and
     * [finish] ends the stream and closes it. [samples] counts what was queued, which also gives
     * each buffer its presentation time.
     */
    class ChunkWriter(val file: File) {
        val encoder: MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        private val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        private val info = MediaCodec.BufferInfo()
        // The muxer track, known once the encoder reports its output format.
        private var track = -1
        private var closed = false
        var samples = 0L

        init {
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 16000, 1)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 32000)
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
        }

        /** Queues the first [count] samples of [pcm], draining whenever no input buffer is free. */
        fun write(pcm: ShortArray, count: Int) {
            var i = 0
            while (i < count) {
                val index = encoder.dequeueInputBuffer(10_000)
                if (index < 0) {
                    drain(false)
                    continue
                }
                val input = encoder.getInputBuffer(index)!!
                input.clear()
                val n = min(count - i, input.capacity() / 2)
                input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, i, n)
                encoder.queueInputBuffer(index, 0, n * 2, samples * 1_000_000L / 16000, 0)
                samples += n.toLong()
                i += n
                drain(false)
            }
        }

        /**
         * Writes the encoded frames that are ready. With [endOfStream] it waits for the encoder's
         * last frame instead of returning when none is ready.
         */
        fun drain(endOfStream: Boolean) {
            while (true) {
                val index = encoder.dequeueOutputBuffer(info, 10_000)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                } else if (index >= 0) {
                    val out = encoder.getOutputBuffer(index)!!
                    // The codec-config buffer is already in the format the muxer was given.
                    if (info.size > 0 && track >= 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        out.position(info.offset)
                        out.limit(info.offset + info.size)
                        muxer.writeSampleData(track, out, info)
                    }
                    encoder.releaseOutputBuffer(index, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream) {
                    return
                }
            }
        }

        /** Ends the stream, writes what is left and closes the file. */
        fun finish() {
            if (closed) return
            var index = encoder.dequeueInputBuffer(10_000)
            while (index < 0) {
                drain(false)
                index = encoder.dequeueInputBuffer(10_000)
            }
            encoder.queueInputBuffer(index, 0, 0, samples * 1_000_000L / 16000, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
            release()
        }

        /** Frees the encoder and the muxer; after [finish], or after a failure, it does nothing more. */
        fun release() {
            if (closed) return
            closed = true
            runCatching { encoder.stop() }
            encoder.release()
            // A muxer that never started (no frame came out) can't be stopped.
            if (track >= 0) runCatching { muxer.stop() }
            muxer.release()
        }
    }
}
