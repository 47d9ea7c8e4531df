/*
 * What FeedParser reads from a feed: the channel's fields and its items that have audio, each as a
 * ParsedItem. Text fields start empty and the rest null, so a tag the feed lacks stays unset.
 */
package app.galrator.android.feeds

import app.galrator.android.model.TranscriptLink

class ParsedFeed {
    var title = ""
    var author = ""
    var summary = ""
    var language = ""
    var explicit: Boolean? = null
    var artworkUrl: String? = null
    val items = ArrayList<ParsedItem>()

    /** The item's own explicit flag when it has one, else the channel's; unknown counts as clean. */
    fun explicitOf(item: ParsedItem): Boolean = (item.explicit ?: explicit) == true
}

class ParsedItem {
    var audioUrl: String? = null
    var artworkUrl: String? = null
    var chaptersUrl: String? = null
    var title = ""
    var guid = ""
    var summary = ""
    /** Seconds, from itunes:duration. */
    var duration: Double? = null
    /** Epoch milliseconds, from pubDate. */
    var pubDate: Long? = null
    var explicit: Boolean? = null
    val transcripts = ArrayList<TranscriptLink>()
}
