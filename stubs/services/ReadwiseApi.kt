/*
 * Stand-in for Readwise's API (readwise.io/api/v2): GET auth/ answers 204 for a token in
 * [highlights] and 401 otherwise, as the real one does; POST highlights/ checks each highlight has
 * its text and keeps them under the token, each with its fields as sent.
 */
package app.galrator.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ReadwiseApi : HttpStub() {
    /** Each known access token and the highlights sent with it. */
    val highlights: MutableMap<String, MutableList<JsonObject>> = ConcurrentHashMap()

    fun account(token: String): MutableList<JsonObject> = highlights.getOrPut(token) { CopyOnWriteArrayList() }

    override fun handle(ex: HttpExchange) {
        val kept = highlights[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Token ")]
            ?: return send(ex, 401, """{"detail":"Invalid token."}""")
        when (ex.requestMethod to ex.requestURI.path) {
            "GET" to "/api/v2/auth/" -> send(ex, 204, "")
            "POST" to "/api/v2/highlights/" -> {
                val sent = Json.parseToJsonElement(String(body(ex))).jsonObject["highlights"]?.jsonArray?.map { it.jsonObject }.orEmpty()
                if (sent.isEmpty() || sent.any { it["text"]?.jsonPrimitive?.contentOrNull.isNullOrBlank() }) {
                    return send(ex, 400, """{"highlights":["Each highlight needs its text."]}""")
                }
                kept += sent
                // As Readwise answers: the books the highlights went into, by title.
                send(ex, 200, buildJsonArray {
                    sent.groupBy { it["title"]?.jsonPrimitive?.contentOrNull }.forEach { (title, list) ->
                        addJsonObject { put("title", title); put("category", "podcasts"); putJsonArray("modified_highlights") { list.forEach { add(kept.indexOf(it)) } } }
                    }
                }.toString())
            }
            else -> send(ex, 404, """{"detail":"Not found."}""")
        }
    }
}
