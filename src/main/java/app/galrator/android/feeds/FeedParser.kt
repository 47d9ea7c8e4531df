/*
 * Downloads a feed by URL and walks it once with an XmlPullParser, filling a ParsedFeed with
 * channel fields and a ParsedItem for each item element. A stack of open tag names gives every
 * closing tag its parent, and a text buffer reset at each start and end tag holds the character
 * data of the element being closed. Closing tags inside an item update the current item; outside
 * one they update the feed only when their parent is channel or image. Items without an audio URL
 * are dropped, and a document without an rss or channel element raises IOException.
 */
package app.galrator.android.feeds

import android.util.Xml
import app.galrator.android.model.TranscriptLink
import java.io.IOException
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser

/// Pull parser for RSS podcast feeds that tolerates common namespaced tags
/// (itunes:*, podcast:chapters, podcast:transcript).
object FeedParser {

    fun fetch(url: String): ParsedFeed {
        // Strips a leading byte-order mark and whitespace so the parser sees the document start at
        // its first markup.
        val body = Net.getText(url).trimStart('\uFEFF', ' ', '\t', '\r', '\n')
        val parser = Xml.newPullParser()
        // With namespaces off, parser.name keeps its prefix, e.g. "itunes:duration", which is what
        // the literal tag cases match.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(body))

        val feed = ParsedFeed()
        var current: ParsedItem? = null
        val stack = ArrayDeque<String>()
        var text = StringBuilder()
        var sawRss = false

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    stack.addLast(name)
                    // Restarting the buffer here means a closing tag sees only text written after
                    // its last child element.
                    text = StringBuilder()
                    when (name) {
                        "rss", "channel" -> sawRss = true
                        "item" -> current = ParsedItem()
                        "enclosure" -> {
                            val eUrl = parser.getAttributeValue(null, "url")
                            val type = parser.getAttributeValue(null, "type") ?: ""
                            if (current != null && current.audioUrl == null && eUrl != null) {
                                // Only the first accepted enclosure is kept: a missing type, an
                                // audio or video type, or a URL containing ".mp3" qualifies, so
                                // "application/pdf" with "ep.mp3" is still taken.
                                if (type.isEmpty() || type.startsWith("audio") || type.startsWith("video") || eUrl.contains(".mp3")) {
                                    current.audioUrl = eUrl
                                }
                            }
                        }
                        "itunes:image" -> {
                            val href = parser.getAttributeValue(null, "href")
                            // Inside an item the item's artwork is set even to null; at channel
                            // level a non-null href always overrides, so it wins over image/url in
                            // any order.
                            if (current != null) current.artworkUrl = href else if (href != null) feed.artworkUrl = href
                        }
                        "podcast:chapters" -> current?.let { it.chaptersUrl = parser.getAttributeValue(null, "url") }
                        "podcast:transcript" -> {
                            val tUrl = parser.getAttributeValue(null, "url")
                            if (tUrl != null && current != null) {
                                val type = parser.getAttributeValue(null, "type") ?: ""
                                current.transcripts.add(TranscriptLink(tUrl, type))
                            }
                        }
                    }
                }
                XmlPullParser.TEXT, XmlPullParser.CDSECT -> text.append(parser.text)
                XmlPullParser.END_TAG -> {
                    val name = parser.name ?: ""
                    val value = text.toString().trim()
                    if (stack.isNotEmpty()) stack.removeLast()
                    // Popped before the lookup, so parent is the enclosing element; closing title
                    // inside channel gives "channel".
                    val parent = stack.lastOrNull() ?: ""
                    if (name == "item") {
                        val done = current
                        if (done != null) {
                            if (done.audioUrl != null) feed.items.add(done)
                            current = null
                        }
                    } else if (current != null) {
                        val it = current
                        when (name) {
                            "title" -> if (it.title.isEmpty()) it.title = value
                            "guid" -> it.guid = value
                            "description", "itunes:summary", "content:encoded" -> if (value.length > it.summary.length) it.summary = value
                            "itunes:duration" -> it.duration = parseDuration(value)
                            "pubDate" -> it.pubDate = dateFormats.firstNotNullOfOrNull { fmt ->
                                runCatching { SimpleDateFormat(fmt, Locale.US).parse(value)?.time }.getOrNull()
                            }
                            "itunes:explicit" -> it.explicit = explicitFlag(value)
                            else -> {}
                        }
                    } else {
                        when {
                            name == "title" && parent == "channel" -> feed.title = value
                            name == "itunes:author" && parent == "channel" -> feed.author = value
                            (name == "description" || name == "itunes:summary") && parent == "channel" -> if (value.length > feed.summary.length) feed.summary = value
                            name == "language" && parent == "channel" -> feed.language = value
                            name == "itunes:explicit" && parent == "channel" -> feed.explicit = explicitFlag(value)
                            name == "url" && parent == "image" && feed.artworkUrl == null -> feed.artworkUrl = value
                        }
                    }
                    text = StringBuilder()
                }
            }
            event = parser.next()
        }

        if (!sawRss) throw IOException("That address isn't a podcast feed.")
        return feed
    }

    /// Parses "ss", "mm:ss" or "hh:mm:ss" into seconds; null if any part is not a number.
    private fun parseDuration(s: String): Double? {
        // The return inside map exits parseDuration, and the fold multiplies the total by 60
        // before adding each part, so parts 1, 2, 3 combine to 3723.
        val parts = s.trim().split(":").map { it.toDoubleOrNull()?.asTime() ?: return null }
        return parts.fold(0.0) { acc, part -> acc * 60 + part }.asTime()
    }

    /**
     * Trimmed and case-insensitive; unrecognised text, including an empty value, gives null rather
     * than false.
     */
    fun explicitFlag(value: String): Boolean? = when (value.trim().lowercase()) {
        "true", "yes", "explicit" -> true
        "false", "no", "clean" -> false
        else -> null
    }

    /**
     * Order matters because the first pattern that parses wins; two-digit-day forms come before
     * single-digit ones.
     */
    val dateFormats = listOf(
        "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz",
        "dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z",
        "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
    )
}
