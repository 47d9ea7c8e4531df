/*
 * Turns a Snip press into a transcript range plus a title and summary by asking a language model
 * for a JSON object. pick and write each build a prompt and an input text and hand them to ask,
 * which chooses the provider from settings and cuts a JSON object out of the reply. Both then
 * check the fields they need and fall back on any failure: pick to null, write to the
 * first-eight-words title with an empty summary. chatGPT sends one streamed request and joins the
 * text pieces from the event stream. pick and write run their work on Dispatchers.IO.
 */
package app.galrator.android.edit

import app.galrator.android.GalratorApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Snip writer. When the listener hits Snip, pick where the moment starts and ends in
 * the transcript and write a title and a one-line summary for it. Uses Gemini when that is
 * the chosen editor and a Gemini key is set, ChatGPT otherwise. Without a usable provider
 * the picker answers null and the writer answers the fallback title.
 */
object SnipWriter {

    /**
     * Any exception from a provider call is caught by runCatching and becomes null. The bare
     * return null lines inside the lambda leave ask itself, because runCatching is inline. Only
     * the value "gemini" selects Gemini, and a blank Gemini key then ends with null rather than
     * trying ChatGPT.
     */
    private suspend fun ask(instructions: String, input: String): JsonObject? {
        val app = GalratorApp.app
        val s = app.settings.v
        val raw = runCatching {
            if (s.editor == "gemini") {
                if (s.geminiKey.isBlank()) return null
                Gemini.quick(instructions, input, s.geminiKey)
            } else {
                if (!ChatGPT.planAllowed(ChatGPT.session.value)) return null
                // The model list is loaded only when it is still empty, so later calls reuse it.
                if (ChatGPT.models.value.isEmpty()) ChatGPT.loadModels()
                // A set chatModel is used as is. If it is blank, the first listed model's slug is
                // used, and with no models ask returns null.
                val slug = s.chatModel.ifBlank { ChatGPT.models.value.firstOrNull()?.slug ?: return null }
                chatGPT(instructions, input, slug)
            }
        }.getOrNull() ?: return null
        // The model might wrap the JSON in words or fences; take the outermost object.
        val start = raw.indexOf('{')
        val end = raw.lastIndexOf('}')
        // end <= start also rejects replies like "}{" where the braces are out of order. For
        // "Sure: {\"first\":2} ok", start is 6 and end points at the first closing brace, so the
        // substring is exactly the object.
        if (start < 0 || end <= start) return null
        return runCatching { Json.parseToJsonElement(raw.substring(start, end + 1)).jsonObject }.getOrNull()
    }

    /** The first eight words of the quote, used as the title when no model gives one. */
    fun fallbackTitle(quote: String): String {
        // Filtering blanks drops the empty piece split produces when the quote begins with
        // whitespace.
        val words = quote.split(Regex("\\s+")).filter { it.isNotBlank() }
        // A ten-word quote gives its first eight words plus "…". A blank quote gives "Snip".
        return if (words.isEmpty()) "Snip" else words.take(8).joinToString(" ") + if (words.size > 8) "…" else ""
    }

    /**
     * Asks the model which of the numbered transcript lines make up the snipped passage.
     * Returns null unless it answers with a valid range within [lines].
     */
    suspend fun pick(show: String, episode: String, lines: ArrayList<String>, playing: Int): IntRange? =
        withContext(Dispatchers.IO) {
            // Lines are numbered by their index in the list, so the numbers the model returns
            // index straight back into lines. A playing value outside the list marks no line.
            val numbered = lines.withIndex().joinToString("\n") {
                (if (it.index == playing) "▶ " else "") + "[${it.index}] ${it.value}"
            }
            val input = "Podcast: $show\nEpisode: $episode\n\n$numbered"
            val out = ask(
                "Someone pressed Snip while listening to a podcast, to save what they just heard. " +
                "You get the transcript lines around that moment, numbered; the line playing when " +
                "they pressed is marked with ▶. Pick the passage they most likely wanted: the " +
                "complete thought or point being made at that moment, from where it begins (never " +
                "mid-sentence) to where it ends. It usually ends on the marked line, or a line or " +
                "two after if that sentence or point carries on. Usually 1 to 8 lines, never more " +
                "than 15. Answer with only a JSON object: " +
                "{\"first\": line number, \"last\": line number}.", input) ?: return@withContext null
            // The value is read as text and then parsed, so both 3 and "3" are accepted.
            val first = out["first"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: return@withContext null
            val last = out["last"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: return@withContext null
            // With 10 lines, first 2 and last 5 give 2..5. A last of 12, or a last below first,
            // gives null. An empty list accepts nothing.
            if (first in 0..lines.size - 1 && last in first..lines.size - 1) first..last else null
        }

    /** Title and the one-line summary, from the words that were said. */
    suspend fun write(quote: String, show: String, episode: String): Pair<String, String> =
        withContext(Dispatchers.IO) {
            val fallback = fallbackTitle(quote) to ""
            // Short quotes keep the fallback title without asking a model.
            if (quote.length <= 20) return@withContext fallback
            // The quote is cut to 4000 characters to keep the prompt bounded.
            val input = "Podcast: $show\nEpisode: $episode\n\nWhat was said:\n${quote.take(4000)}"
            val out = ask(
                "You title a moment someone saved while listening to a podcast. Given the words " +
                "said, answer with only a JSON object: {\"title\": a specific 3-8 word title for " +
                "the idea in it, \"summary\": one sentence (under 25 words) on what is said}. " +
                "Write about the content, not the podcast or the listener. No quotes around the title.", input)
                ?: return@withContext fallback
            // Whitespace is trimmed, then straight and curly double quotes. If the result is blank
            // the fallback title is used, and any title is capped at 80 characters.
            val title = (out["title"]?.jsonPrimitive?.contentOrNull?.trim()?.trim('"', '“', '”')
                ?.takeIf { it.isNotBlank() } ?: fallback.first).take(80)
            title to (out["summary"]?.jsonPrimitive?.contentOrNull?.trim() ?: "")
        }

    /** One streamed Responses-API call. */
    suspend fun chatGPT(instructions: String, input: String, model: String): String {
        val token = ChatGPT.accessToken(false)
        val body = buildJsonObject {
            put("model", model)
            put("store", false)
            // Streaming makes the reply arrive as server-sent events, which is why Accept asks for
            // text/event-stream and the reader below scans data: lines.
            put("stream", true)
            put("instructions", instructions)
            put("input", buildJsonArray {
                add(buildJsonObject {
                    put("role", "user")
                    put("content", input)
                })
            })
        }
        val conn = (URL("https://api.openai.com/v1/responses").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 30_000
            readTimeout = 90_000
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "text/event-stream")
        }
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        // A status outside 2xx throws with the code in the message, and ask's runCatching turns
        // that into null.
        if (conn.responseCode !in 200..299) {
            error("ChatGPT ${conn.responseCode}")
        }
        val text = StringBuilder()
        conn.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                if (!line.startsWith("data:")) return@forEach
                // Data lines that do not parse as a JSON object are ignored, not treated as
                // failures.
                val ev = runCatching { Json.parseToJsonElement(line.removePrefix("data:").trim()).jsonObject }.getOrNull() ?: return@forEach
                when (ev["type"]?.jsonPrimitive?.contentOrNull) {
                    "response.output_text.delta" -> text.append(ev["delta"]?.jsonPrimitive?.contentOrNull ?: "")
                    // Use the full text of the done event when no deltas arrived.
                    "response.output_text.done" -> if (text.isEmpty()) text.append(ev["text"]?.jsonPrimitive?.contentOrNull ?: "")
                }
            }
        }
        // The result can be empty if no text events came, and ask then finds no braces and returns
        // null.
        return text.toString()
    }
}
