/*
 * Stand-in for the iTunes search API (itunes.apple.com/search): searches the shows it is given by
 * title and author for every word of `term`, and answers in the JSON shape of the real one
 * (results with collectionName, artistName, feedUrl, artworkUrl600, collectionExplicitness).
 */
package app.galrator.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class ITunesSearch : HttpStub() {
    data class Show(val title: String, val author: String, val feedUrl: String, val artworkUrl: String?, val explicit: Boolean)

    val shows = mutableListOf<Show>()

    override fun handle(ex: HttpExchange) {
        if (ex.requestURI.path != "/search") return send(ex, 404, "{}")
        val q = query(ex)
        val words = (q["term"] ?: "").lowercase().split(" ").filter { it.isNotBlank() }
        val limit = q["limit"]?.toIntOrNull() ?: 50
        val found = shows.filter { s -> words.isNotEmpty() && words.all { w -> w in s.title.lowercase() || w in s.author.lowercase() } }.take(limit)
        send(ex, 200, buildJsonObject {
            put("resultCount", found.size)
            putJsonArray("results") {
                found.forEach { s ->
                    add(buildJsonObject {
                        put("kind", "podcast")
                        put("collectionName", s.title)
                        put("artistName", s.author)
                        put("feedUrl", s.feedUrl)
                        s.artworkUrl?.let { put("artworkUrl600", it) }
                        put("collectionExplicitness", if (s.explicit) "explicit" else "notExplicit")
                    })
                }
            }
        }.toString())
    }
}
