/*
 * Builds a Published record for an episode from its feed and its audio, using network and library
 * lookups. Chapters and transcript lines are gathered independently, and each failure is turned
 * into an empty list. The result passes through PublishedTranscript.withSpeakers, and the last two
 * Published lists are always empty here.
 */
package app.galrator.android.play

import app.galrator.android.feeds.MP3Chapters
import app.galrator.android.feeds.Net
import app.galrator.android.feeds.PublishedTranscript
import app.galrator.android.feeds.fetch
import app.galrator.android.model.Episode
import app.galrator.android.model.Library
import app.galrator.android.model.Published

/**
 * What the publisher put in a feed: chapters from the feed's chapters link, else from the
 * audio's own tags, and the first usable transcript the feed links.
 */
internal fun loadPublishedFor(episode: Episode, lib: Library): Published {
    // A failed fetch and a fetched empty list both fall through to reading tags, from the
    // downloaded file when there is one and otherwise from the stream.
    val chapters = episode.chaptersUrl?.let { runCatching { fetch(it) }.getOrNull() }.orEmpty().ifEmpty {
        val local = lib.localFile(episode)
        if (local != null) MP3Chapters.read(local)
        else runCatching {
            // Read the tags from the start of the stream, up to 8 MiB.
            val connection = Net.open(15000, episode.audioUrl)
            // The connection is closed even when tag reading throws, and that throw then becomes
            // an empty chapter list.
            try {
                connection.inputStream.buffered().use { MP3Chapters.tag(it, 8_388_608) }
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(emptyList())
    }
    // First transcript the feed links that this app reads, taken lowest-ranked first. A fetch
    // that fails, or one too short to describe an episode, falls through to the next link.
    val lines = episode.transcripts
        .filter { PublishedTranscript.rank(it.type) != null }
        .sortedBy { PublishedTranscript.rank(it.type) }
        .firstNotNullOfOrNull { link -> runCatching { Net.getText(link.url) }.getOrNull()
            ?.let { text ->
                runCatching { PublishedTranscript.parse(text, link.type) }.getOrDefault(emptyList())
                    .takeIf { it.size >= 5 }
            } }.orEmpty()
    return PublishedTranscript.withSpeakers(Published(chapters, lines, emptyList(), emptyList()))
}
