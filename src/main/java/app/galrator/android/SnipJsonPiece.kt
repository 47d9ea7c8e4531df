/*
 * Builds JSON pieces for exporting one Snip: each instance holds the snip and a kind number, and
 * `invoke` casts its argument to the builder that kind fills. Kinds 4 and 5 fill a page's
 * properties and its child blocks, and kind 6 fills a flat highlight record. The other kinds are
 * nested steps: they create new instances of this class with other kinds and pass them to
 * `putJsonObject` or `putJsonArray` as builder lambdas. Block text follows the chain 5, then 8 or
 * 9, then 10 or 11, then 2 or 3.
 */
package app.galrator.android

import app.galrator.android.edit.SnipExport
import app.galrator.android.model.Snip

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

@Suppress("UNCHECKED_CAST")
class SnipJsonPiece(val snip: Snip, val kind: Int) : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? = when (kind) {
        0 -> {
            // The cast only checks the argument's type; the result is always the captured snip,
            // whatever was passed in.
            it as Snip
            snip
        }
        1 -> {
            val builder = it as JsonObjectBuilder
            builder.put("select", buildJsonObject {
                // Commas become spaces before the cut to 100 characters, so a show titled "Talk,
                // Live" is sent as "Talk  Live".
                put("name", snip.showTitle.replace(",", " ").take(100))
            })
            Unit
        }
        2 -> {
            (it as JsonObjectBuilder).put("content", snip.quote.take(1900))
            Unit
        }
        3 -> {
            (it as JsonObjectBuilder).put("content", snip.summary.take(1900))
            Unit
        }
        4 -> {
            val builder = it as JsonObjectBuilder
            builder.put("Title", buildJsonObject {
                // The title array holds a single text object whose content is the snip title,
                // built by kind 7 and then the last branch.
                putJsonArray("title", SnipJsonPiece(snip, 7) as (JsonArrayBuilder.() -> Unit))
            })
            builder.putJsonObject("Show", SnipJsonPiece(snip, 1) as (JsonObjectBuilder.() -> Unit))
            builder.put("Episode", SnipExport.sendNotionText(snip.episodeTitle))
            builder.put("Time", SnipExport.sendNotionText(format(snip.start)))
            builder.put("Summary", SnipExport.sendNotionText(snip.summary))
            builder.put("Date", buildJsonObject { put("date", buildJsonObject { put("start", SnipExport.iso(snip.createdAt)) }) })
            Unit
        }
        5 -> {
            val builder = it as JsonArrayBuilder
            // Each block is added only when its text is not blank, so a snip with neither a quote
            // nor a summary yields an empty array.
            if (snip.quote.isNotBlank()) builder.add(buildJsonObject {
                put("object", "block"); put("type", "quote")
                putJsonObject("quote", SnipJsonPiece(snip, 8) as (JsonObjectBuilder.() -> Unit))
            })
            if (snip.summary.isNotBlank()) builder.add(buildJsonObject {
                put("object", "block"); put("type", "paragraph")
                putJsonObject("paragraph", SnipJsonPiece(snip, 9) as (JsonObjectBuilder.() -> Unit))
            })
            Unit
        }
        6 -> {
            val builder = it as JsonObjectBuilder
            // A blank quote falls back to the title; otherwise at most 8000 characters of the
            // quote are sent.
            builder.put("text", if (snip.quote.isBlank()) snip.title else snip.quote.take(8000))
            builder.put("title", snip.episodeTitle)
            builder.put("author", snip.showTitle)
            builder.put("category", "podcasts")
            builder.put("source_type", "galrator")
            // Blank parts are dropped before joining, so the title "Intro" with an empty summary
            // gives just "Intro", and two blank parts give an empty note.
            val note = listOf(snip.title, snip.summary).filter(String::isNotBlank).joinToString(" — ")
            builder.put("note", note)
            builder.put("location", snip.start.toInt()) // where in the episode
            builder.put("location_type", "time_offset")
            builder.put("highlighted_at", SnipExport.iso(snip.createdAt))
            Unit
        }
        7 -> {
            (it as JsonArrayBuilder).add(buildJsonObject {
                put("type", "text")
                putJsonObject("text", SnipJsonPiece(snip, 12) as (JsonObjectBuilder.() -> Unit))
            })
            Unit
        }
        8 -> {
            (it as JsonObjectBuilder).putJsonArray("rich_text", SnipJsonPiece(snip, 10) as (JsonArrayBuilder.() -> Unit))
            Unit
        }
        9 -> {
            (it as JsonObjectBuilder).putJsonArray("rich_text", SnipJsonPiece(snip, 11) as (JsonArrayBuilder.() -> Unit))
            Unit
        }
        10 -> {
            (it as JsonArrayBuilder).add(buildJsonObject {
                put("type", "text")
                putJsonObject("text", SnipJsonPiece(snip, 2) as (JsonObjectBuilder.() -> Unit))
            })
            Unit
        }
        11 -> {
            (it as JsonArrayBuilder).add(buildJsonObject {
                put("type", "text")
                putJsonObject("text", SnipJsonPiece(snip, 3) as (JsonObjectBuilder.() -> Unit))
            })
            Unit
        }
        else -> {
            (it as JsonObjectBuilder).put("content", snip.title)
            Unit
        }
    }
}
