/*
 * Stand-in for the OpenAI API (api.openai.com) as a ChatGPT plan uses it: a language model can't be
 * had here, so POST /v1/responses answers by TranscriptAnswers' rules from the request's own
 * instructions, input and json_schema, streamed as the Responses API's server-sent events (text
 * deltas, the done text, completed). GET /v1/models lists [models] in the plan listing's shape.
 * Bearer tokens are checked with the sign-in stand-in: unknown or expired ones get a 401, and a
 * plan granted no chatgpt.tokens.use.direct scope gets the plan-sharing error.
 */
package app.galrator.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class OpenAIApi(private val signIn: ChatGPTSignIn) : HttpStub() {
    /** The plan's models: slug to display name. */
    val models = mutableListOf("gpt-5.2" to "GPT-5.2", "gpt-5.2-mini" to "GPT-5.2 mini")

    /** Model slugs asked for, in order, so tests can see which model the app used. */
    val asked = java.util.Collections.synchronizedList(mutableListOf<String>())

    override fun handle(ex: HttpExchange) {
        val grant = signIn.grant(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: "")
            ?: return send(ex, 401, error("invalid_token", "Your authentication token is not valid."))
        if ("chatgpt.tokens.use.direct" !in grant.scope.split(" ")) {
            return send(ex, 403, error("subscription_sharing_user_not_eligible", "This plan can't be used here."))
        }
        when (ex.requestURI.path) {
            "/v1/models" -> send(ex, 200, buildJsonObject {
                putJsonArray("models") {
                    for ((slug, name) in models) addJsonObject { put("slug", slug); put("display_name", name); put("visibility", "list") }
                }
            }.toString())
            "/v1/responses" -> respond(ex, Json.parseToJsonElement(String(body(ex))).jsonObject)
            else -> send(ex, 404, error("not_found", "Unknown path."))
        }
    }

    private fun respond(ex: HttpExchange, request: JsonObject) {
        val model = request["model"]?.jsonPrimitive?.contentOrNull ?: return send(ex, 400, error("missing_model", "model is required."))
        if (model !in models.map { it.first }) return send(ex, 400, error("model_not_found", "The model $model does not exist."))
        asked.add(model)
        val input = request["input"]?.jsonArray?.joinToString("\n") { it.jsonObject["content"]?.jsonPrimitive?.contentOrNull ?: "" } ?: ""
        val schema = (request["text"] as? JsonObject)?.get("format")?.jsonObject?.get("schema")?.jsonObject
        val text = TranscriptAnswers.answer(request["instructions"]?.jsonPrimitive?.contentOrNull ?: "", input, schema)
        ex.responseHeaders.set("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody.bufferedWriter()
        fun event(type: String, fill: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) {
            out.write("event: $type\ndata: ${buildJsonObject { put("type", type); fill() }}\n\n")
            out.flush()
        }
        event("response.created") { putJsonObject("response") { put("model", model); put("status", "in_progress") } }
        text.chunked(64).forEach { piece -> event("response.output_text.delta") { put("delta", piece) } }
        event("response.output_text.done") { put("text", text) }
        event("response.completed") { putJsonObject("response") { put("model", model); put("status", "completed") } }
        out.close()
    }

    private fun error(code: String, message: String) =
        buildJsonObject { putJsonObject("error") { put("code", code); put("message", message) } }.toString()
}
