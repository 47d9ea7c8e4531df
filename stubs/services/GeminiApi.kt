/*
 * Stand-in for Google's Gemini API (generativelanguage.googleapis.com/v1beta): a language model
 * can't be had here, so generateContent answers by TranscriptAnswers' rules from the request's own
 * system instruction, contents and responseJsonSchema. The models listing gives [models]; a key
 * not in [keys] is refused as Google refuses one (400, "API key not valid"), and a model not
 * listed answers 404.
 */
package app.galrator.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class GeminiApi : HttpStub() {
    /** Keys Google accepts. */
    val keys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Model ids to display names. */
    val models = mutableListOf("gemini-3-flash" to "Gemini 3 Flash", "gemini-3-flash-lite" to "Gemini 3 Flash-Lite")

    /** The prompts of the generateContent calls, oldest first. */
    val prompts = java.util.concurrent.CopyOnWriteArrayList<String>()

    /** Model ids asked to generate, in order. */
    val asked = java.util.Collections.synchronizedList(mutableListOf<String>())

    override fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("x-goog-api-key") !in keys) {
            return send(ex, 400, error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT"))
        }
        val path = ex.requestURI.path
        if (path == "/v1beta/models") return send(ex, 200, buildJsonObject {
            putJsonArray("models") {
                for ((id, name) in models) addJsonObject {
                    put("name", "models/$id"); put("displayName", name)
                    putJsonArray("supportedGenerationMethods") { add("generateContent"); add("countTokens") }
                }
            }
        }.toString())
        val model = path.removePrefix("/v1beta/models/").substringBefore(":generateContent")
        if (!path.endsWith(":generateContent") || model !in models.map { it.first }) {
            return send(ex, 404, error(404, "models/$model is not found for API version v1beta.", "NOT_FOUND"))
        }
        asked.add(model)
        val request = Json.parseToJsonElement(String(body(ex))).jsonObject
        fun JsonObject.text() = this["parts"]?.jsonArray?.joinToString("") { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull ?: "" } ?: ""
        val system = (request["systemInstruction"] as? JsonObject)?.text() ?: ""
        val input = request["contents"]?.jsonArray?.joinToString("\n") { it.jsonObject.text() } ?: ""
        prompts += input
        val schema = (request["generationConfig"] as? JsonObject)?.get("responseJsonSchema") as? JsonObject
        send(ex, 200, buildJsonObject {
            putJsonArray("candidates") {
                addJsonObject {
                    putJsonObject("content") {
                        put("role", "model")
                        putJsonArray("parts") { addJsonObject { put("text", TranscriptAnswers.answer(system, input, schema)) } }
                    }
                    put("finishReason", "STOP")
                }
            }
            put("modelVersion", model)
        }.toString())
    }

    private fun error(code: Int, message: String, status: String) =
        buildJsonObject { putJsonObject("error") { put("code", code); put("message", message); put("status", status) } }.toString()
}
