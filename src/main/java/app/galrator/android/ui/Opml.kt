/*
 * OPML 2.0, the file podcast apps trade their shows in: parse reads the feeds of an export
 * (ReadOpmlAndImport), write makes one of the followed shows (WriteShows). Each show is an
 * outline with its title as text and its feed as xmlUrl.
 */
package app.galrator.android.ui

import android.util.Xml
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import org.xmlpull.v1.XmlPullParser

object Opml {
    /**
     * The title (text, else title; null when neither) and feed URL of every outline with an
     * xmlUrl, at any depth, in file order. A document without an opml element throws.
     */
    fun parse(text: String): List<Pair<String?, String>> {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(text.trimStart('\uFEFF', ' ', '\t', '\r', '\n')))
        val feeds = ArrayList<Pair<String?, String>>()
        var sawOpml = false
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "opml" -> sawOpml = true
                    "outline" -> {
                        val url = parser.getAttributeValue(null, "xmlUrl")?.trim()
                        if (!url.isNullOrEmpty()) {
                            val title = parser.getAttributeValue(null, "text") ?: parser.getAttributeValue(null, "title")
                            feeds += title to url
                        }
                    }
                }
            }
            event = parser.next()
        }
        if (!sawOpml) throw IOException("Not an OPML document.")
        return feeds
    }

    /** An OPML 2.0 document listing [shows], each a title and its feed URL. */
    fun write(shows: List<Pair<String, String>>): String {
        val out = StringWriter()
        val xml = Xml.newSerializer()
        xml.setOutput(out)
        xml.startDocument("UTF-8", null)
        xml.startTag(null, "opml").attribute(null, "version", "2.0")
        xml.startTag(null, "head").startTag(null, "title").text("Podcast shows").endTag(null, "title")
        xml.endTag(null, "head")
        xml.startTag(null, "body")
        for ((title, url) in shows) {
            xml.startTag(null, "outline").attribute(null, "type", "rss").attribute(null, "text", title)
                .attribute(null, "title", title).attribute(null, "xmlUrl", url).endTag(null, "outline")
        }
        xml.endTag(null, "body").endTag(null, "opml")
        xml.endDocument()
        return out.toString()
    }
}
