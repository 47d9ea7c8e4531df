/*
 * Stand-in for Groq's OpenAI-compatible API (api.groq.com/openai/v1): speech recognition can't be
 * had here, so /audio/transcriptions reads what was said from the uploaded MP3 itself: the text of
 * a TXXX or COMM frame in an ID3v2 tag anywhere in the stream (the sample audio carries it), each
 * of its lines one segment, its words spread evenly over the audio's length as summed from its
 * MPEG layer III frames. The answer is verbose_json with segments and words. /models lists the
 * models to a key in [keys] and answers 401 to any other, as transcriptions does; [limited] makes
 * the next that many transcription requests get a 429 with retry-after [retryAfter]. The app
 * uploads slices that start at the first audio frame, so a sample's tag goes after that frame.
 */
package app.galrator.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class GroqSpeech : HttpStub() {
    /** Keys Groq accepts. */
    val keys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** How many of the next transcription requests are refused with a 429. */
    val limited = AtomicInteger(0)
    @Volatile var retryAfter = 5

    /** Uploads received: each file's name and byte count. */
    val uploads = java.util.Collections.synchronizedList(mutableListOf<Pair<String, Int>>())

    private val MODELS = listOf("whisper-large-v3-turbo", "whisper-large-v3")

    override fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in keys) {
            return send(ex, 401, error("Invalid API Key", "invalid_api_key"))
        }
        when (ex.requestURI.path) {
            "/openai/v1/models" -> send(ex, 200, buildJsonObject {
                put("object", "list")
                putJsonArray("data") { for (id in MODELS) addJsonObject { put("id", id); put("object", "model"); put("owned_by", "OpenAI") } }
            }.toString())
            "/openai/v1/audio/transcriptions" -> transcribe(ex)
            else -> send(ex, 404, error("Unknown request URL", "unknown_url"))
        }
    }

    private fun transcribe(ex: HttpExchange) {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")
        if (boundary.isNullOrEmpty()) return send(ex, 400, error("Expected multipart/form-data", "invalid_request"))
        val parts = parts(body(ex), boundary)
        if (limited.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) {
            ex.responseHeaders.set("retry-after", retryAfter.toString())
            return send(ex, 429, error("Rate limit reached for model whisper-large-v3-turbo. Please try again in ${retryAfter}s.", "rate_limit_exceeded"))
        }
        if (parts["model"]?.second?.let { String(it) } !in MODELS) return send(ex, 404, error("The model does not exist", "model_not_found"))
        val (name, audio) = parts["file"] ?: return send(ex, 400, error("file is required", "invalid_request"))
        uploads.add(name to audio.size)
        val (seconds, said) = read(audio)
        val lines = said.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val words = lines.sumOf { it.split(Regex("\\s+")).size }
        val each = if (words == 0) 0.0 else seconds / words
        var at = 0
        send(ex, 200, buildJsonObject {
            put("task", "transcribe")
            put("language", parts["language"]?.second?.let { String(it) } ?: "english")
            put("duration", seconds)
            put("text", lines.joinToString(" "))
            putJsonArray("segments") {
                lines.forEachIndexed { i, line ->
                    val n = line.split(Regex("\\s+")).size
                    addJsonObject { put("id", i); put("start", at * each); put("end", (at + n) * each); put("text", " $line") }
                    at += n
                }
            }
            at = 0
            putJsonArray("words") {
                for (word in lines.flatMap { it.split(Regex("\\s+")) }) {
                    addJsonObject { put("word", word); put("start", at * each); put("end", (at + 1) * each) }
                    at++
                }
            }
            putJsonObject("x_groq") { put("id", "req_" + System.nanoTime()) }
        }.toString())
    }

    /** The form's parts by name: (filename or "", bytes). */
    private fun parts(body: ByteArray, boundary: String): Map<String, Pair<String, ByteArray>> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: ""
            name to (file to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }

    /** The audio's seconds, summed over its layer III frames, and the text its ID3 tags carry. */
    private fun read(b: ByteArray): Pair<Double, String> {
        fun u(i: Int) = b[i].toInt() and 0xff
        fun syncsafe(i: Int) = (u(i) shl 21) or (u(i + 1) shl 14) or (u(i + 2) shl 7) or u(i + 3)
        var seconds = 0.0
        val texts = mutableListOf<String>()
        var pos = 0
        while (pos + 10 <= b.size) {
            if (u(pos) == 'I'.code && u(pos + 1) == 'D'.code && u(pos + 2) == '3'.code && u(pos + 3) in 3..4) {
                val end = minOf(b.size, pos + 10 + syncsafe(pos + 6))
                tagText(b, pos + 10, end, u(pos + 3))?.let { texts.add(it) }
                pos = end
                continue
            }
            val version = (u(pos + 1) shr 3) and 3
            val bitrate = u(pos + 2) shr 4
            val rate = (u(pos + 2) shr 2) and 3
            if (u(pos) == 0xff && (u(pos + 1) and 0xe0) == 0xe0 && version != 1 && ((u(pos + 1) shr 1) and 3) == 1 &&
                bitrate in 1..14 && rate != 3
            ) {
                val mpeg1 = version == 3
                val hz = intArrayOf(44100, 48000, 32000)[rate] / (if (mpeg1) 1 else if (version == 2) 2 else 4)
                val kbps = (if (mpeg1) intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
                else intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160))[bitrate]
                seconds += (if (mpeg1) 1152.0 else 576.0) / hz
                pos += (if (mpeg1) 144 else 72) * kbps * 1000 / hz + ((u(pos + 2) shr 1) and 1)
                continue
            }
            pos++
        }
        return seconds to texts.joinToString("\n")
    }

    /** The value of the first TXXX or COMM frame in the tag body [from]..[to], or null. */
    private fun tagText(b: ByteArray, from: Int, to: Int, major: Int): String? {
        var pos = from
        while (pos + 10 <= to && b[pos] != 0.toByte()) {
            val id = String(b, pos, 4, Charsets.ISO_8859_1)
            val size = (0 until 4).fold(0) { acc, k -> (acc shl (if (major == 4) 7 else 8)) or (b[pos + 4 + k].toInt() and 0xff) }
            val data = b.copyOfRange(pos + 10, minOf(to, pos + 10 + size))
            if ((id == "TXXX" || id == "COMM") && data.isNotEmpty()) {
                val charset = when (data[0].toInt()) { 1 -> Charsets.UTF_16; 2 -> Charsets.UTF_16BE; 3 -> Charsets.UTF_8; else -> Charsets.ISO_8859_1 }
                val rest = String(data, if (id == "COMM") 4 else 1, data.size - (if (id == "COMM") 4 else 1), charset)
                return rest.substringAfter('\u0000').trimStart('\uFEFF').trimEnd('\u0000')
            }
            pos += 10 + size
        }
        return null
    }

    private fun error(message: String, code: String) =
        buildJsonObject { putJsonObject("error") { put("message", message); put("type", "invalid_request_error"); put("code", code) } }.toString()
}
