/*
 * fetch: reads a Podcasting 2.0 chapters file (JSON {"chapters": [{"startTime", "title"}, ...]})
 * into chapters ordered by start. Entries without a usable startTime are left out.
 */
package app.galrator.android.feeds

import app.galrator.android.model.Chapter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun fetch(url: String): List<Chapter> {
    val chapters = Json.parseToJsonElement(Net.getText(url)).jsonObject["chapters"]?.jsonArray ?: return emptyList()
    return chapters.mapNotNull { element ->
        val obj = element as? JsonObject ?: return@mapNotNull null
        val start = obj["startTime"]?.jsonPrimitive?.doubleOrNull?.asTime() ?: return@mapNotNull null
        Chapter(start, obj["title"]?.jsonPrimitive?.contentOrNull?.trim() ?: "", "feed")
    }.sortedBy { it.start }
}
