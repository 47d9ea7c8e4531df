/*
 * Merges a parsed feed into library data for one followed show, refreshing known episodes and
 * adding recent new ones, and returns the input itself when nothing differs. It also records the
 * summary of every item that has audio in the shared summaries map, even when that item is later
 * skipped.
 */
package app.galrator.android.model

import app.galrator.android.feeds.ParsedFeed

internal class LibraryFeedUpdate(
    private val feed: ParsedFeed,
    private val podcast: Podcast,
    private val summaries: MutableMap<String, String?>,
    private val cutoff: Long,
) : (LibraryData) -> LibraryData {
    override fun invoke(data: LibraryData): LibraryData {
                // Shows that are unknown or no longer followed get no update.
                if (data.podcasts.none { it.id == podcast.id && it.followed }) return data
                var changed = false
                val eps = data.episodes.toMutableMap()
                feed.items.forEach { item ->
            val audioUrl = item.audioUrl ?: return@forEach
            // Items without audio are skipped, and a blank guid falls back to the audio URL when
            // building the id.
            val guid = item.guid.ifBlank { audioUrl }
            val id = Episode.makeId(podcast.id, guid)
            val existing = eps[id]
            summaries[id] = item.summary
            val transcripts = item.transcripts
            if (existing != null) {
                // A duration already stored wins over the feed's.
                val updated = existing.copy(title = item.title, duration = existing.duration
                        ?: item.duration, chaptersUrl = item.chaptersUrl, transcripts = transcripts.toList(), explicit = feed.explicitOf(item))
                if (updated != existing) { eps[id] = updated; changed = true }
            } else {
                // An undated item counts as newest and always passes; with cutoff 2000, a pubDate
                // of 1000 is skipped.
                val pub = item.pubDate ?: Long.MAX_VALUE
                if (pub < cutoff) return@forEach
                eps[id] = Episode(id = id, podcastId = podcast.id, guid = guid,
                        title = item.title.ifBlank { "Untitled" },
                        pubDate = item.pubDate ?: System.currentTimeMillis(), audioUrl = audioUrl,
                        duration = item.duration, artworkUrl = item.artworkUrl,
                        chaptersUrl = item.chaptersUrl, transcripts = transcripts.toList(), explicit = feed.explicitOf(item))
                changed = true
            }
        }
                return if (changed) data.copy(episodes = eps) else data
    }
}
