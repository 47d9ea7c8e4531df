/*
 * Stand-in for Google's Gemini API (generativelanguage.googleapis.com, generateContent). A language
 * model can't be had here, so it answers by plain rules from the prompt it is sent: an episode edit
 * cuts the transcript lines that name a sponsor (ad) or thank for listening (outro), starts a
 * chapter at each other line, lists the Bible references read when a Christian show asks, and
 * sums up with the first line; a speakers question changes voice after each line that asks
 * something and names no one. It keeps the prompts it was sent, for the tests to read.
 */
package app.galrator.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class GeminiApi : HttpStub() {
    /** The user prompts of the generateContent calls, oldest first. */
    val prompts = CopyOnWriteArrayList<String>()

    private val timed = Regex("""^\[([\d:]+)] (.*)$""", RegexOption.MULTILINE)
    private val numbered = Regex("""^\[(\d+)] (.*)$""", RegexOption.MULTILINE)
    private val reference = Regex("""\b((?:[1-3] )?[A-Z][a-z]+) (\d+):(\d+)\b""")

    override fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "POST" || !ex.requestURI.path.endsWith(":generateContent")) {
            return send(ex, 404, """{"error":{"message":"Not found"}}""")
        }
        val request = Json.parseToJsonElement(body(ex).decodeToString()).jsonObject
        fun JsonObject.text() = this["parts"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content
        val system = request["systemInstruction"]!!.jsonObject.text()
        val prompt = request["contents"]!!.jsonArray[0].jsonObject.text()
        prompts += prompt
        val answer = if (system.startsWith("You work out who is speaking")) speakers(prompt) else edit(prompt)
        send(ex, 200, buildJsonObject {
            putJsonArray("candidates") {
                addJsonObject {
                    putJsonObject("content") { putJsonArray("parts") { addJsonObject { put("text", answer.toString()) } } }
                    put("finishReason", "STOP")
                }
            }
        }.toString())
    }

    private fun edit(prompt: String): JsonObject {
        val length = prompt.lineSequence().first { it.startsWith("Length: ") }.removePrefix("Length: ")
        val lines = timed.findAll(prompt.substringAfter("\nTranscript:\n")).map { it.groupValues[1] to it.groupValues[2] }.toList()
        val ends = lines.drop(1).map { it.first } + length
        fun kind(text: String) = when {
            "brought to you by" in text.lowercase() -> "ad"
            "thanks for listening" in text.lowercase() -> "outro"
            else -> null
        }
        return buildJsonObject {
            put("summary", lines.firstOrNull()?.second ?: "")
            putJsonArray("chapters") {
                if ("Also write chapters" in prompt) lines.filter { kind(it.second) == null }.forEach { (start, text) ->
                    addJsonObject { put("start", start); put("title", text.split(" ").take(3).joinToString(" ")) }
                }
            }
            putJsonArray("segments") {
                if ("Don't cut anything" !in prompt) lines.forEachIndexed { i, (start, text) ->
                    val kind = kind(text) ?: return@forEachIndexed
                    addJsonObject { put("start", start); put("end", ends[i]); put("kind", kind); put("label", text.split(" ").take(4).joinToString(" ")); put("byRequest", false) }
                }
            }
            putJsonArray("scripture") {
                if ("This is a Christian show" in prompt) lines.forEachIndexed { i, (start, text) ->
                    val ref = reference.find(text) ?: return@forEachIndexed
                    addJsonObject { put("start", start); put("end", ends[i]); put("reference", ref.value); put("translation", ""); put("text", text) }
                }
            }
            putJsonArray("sexual") {}
        }
    }

    private fun speakers(prompt: String): JsonObject {
        val lines = numbered.findAll(prompt.substringAfter("\nTranscript:\n")).map { it.groupValues[2] }.toList()
        var voice = 1
        return buildJsonObject {
            putJsonArray("turns") {
                lines.forEachIndexed { i, text ->
                    if (i > 0 && lines[i - 1].trimEnd().endsWith("?")) voice = 3 - voice
                    if (i == 0 || lines[i - 1].trimEnd().endsWith("?")) addJsonObject { put("line", i); put("speaker", voice) }
                }
            }
            putJsonArray("speakers") {
                for (id in 1..(if (lines.dropLast(1).any { it.trimEnd().endsWith("?") }) 2 else 1)) addJsonObject { put("id", id); put("name", "") }
            }
        }
    }
}
