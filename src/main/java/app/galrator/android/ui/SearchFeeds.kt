/*
 * Queries the iTunes search API through Net.getText and turns the JSON reply into SearchResult
 * values.
 */
package app.galrator.android.ui

import app.galrator.android.feeds.Net
import app.galrator.android.feeds.SearchResult

import java.net.URLEncoder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Asks the iTunes directory for podcasts matching the query. Entries without a feed URL are
// dropped, and a feed listed more than once is kept only the first time.
fun searchFeeds(q: String): List<SearchResult> {
    val text =
        Net.getText(
            "https://itunes.apple.com/search?media=podcast&entity=podcast&limit=30&term=" +
                URLEncoder.encode(q, "UTF-8"),
        )
    // A reply without a "results" key gives an empty list, while text that is not JSON throws.
    val results = Json.parseToJsonElement(text).jsonObject["results"] ?: return emptyList()
    return results.jsonArray
        .mapNotNull { element ->
            val obj = element.jsonObject
            // A missing or JSON-null feedUrl makes contentOrNull null, which drops the entry.
            val feedUrl = obj["feedUrl"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            SearchResult(
                obj["collectionName"]?.jsonPrimitive?.contentOrNull ?: "Untitled",
                obj["artistName"]?.jsonPrimitive?.contentOrNull ?: "",
                feedUrl,
                obj["artworkUrl600"]?.jsonPrimitive?.contentOrNull,
                listOf("trackExplicitness", "collectionExplicitness").any {
                    obj[it]?.jsonPrimitive?.contentOrNull == "explicit"
                },
            )
        }.distinctBy { it.feedUrl }
}
