/*
 * Holds a snapshot of one LibraryData with derived episode lists, each built by ViewsInitializer
 * on first access and then reused. Hidden show ids, the explicit flag and the feed limit are fixed
 * at construction, so a change needs a new instance.
 */
package app.galrator.android.model

import app.galrator.android.GalratorApp
import app.galrator.android.SharedHelpers.Companion.keptAfterUnfollow
import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal class LibraryViews(
    library: Library,
    val data: LibraryData,
    val hidden: Set<String>,
    val hideExplicit: Boolean,
) {
    val all: Collection<Episode> = data.episodes.values
    val listed: Collection<Episode> by lazy { ViewsInitializer(this, 0)() as Collection<Episode> }
    val myFeed: List<Episode> by lazy { ViewsInitializer(this, 1)() as List<Episode> }
    val newReleases: List<Episode> by lazy { ViewsInitializer(this, 2)() as List<Episode> }
    val downloads: List<Episode> by lazy { ViewsInitializer(this, 3)() as List<Episode> }
    /**
     * Sizes are read from disk on first access, and a missing local file counts as 0.
     */
    val downloadSizes: Map<String, Long> by lazy {
        downloads.associate { it.id to (it.localFile?.let { name -> File(name).length() } ?: 0L) }
    }
    val inProgress: List<Episode> by lazy { ViewsInitializer(this, 4)() as List<Episode> }
    val requested: List<Episode> by lazy { ViewsInitializer(this, 5)() as List<Episode> }
    val unplayedRecent: Map<String, Int> by lazy { ViewsInitializer(this, 6)() as Map<String, Int> }
    val byShow: Map<String, List<Episode>> by lazy { ViewsInitializer(this, 7)() as Map<String, List<Episode>> }

    /**
     * An episode from a hidden show stays visible only when keptAfterUnfollow returns true, and
     * dismissed episodes never are.
     */
    fun visible(ep: Episode): Boolean =
        (ep.podcastId !in hidden || keptAfterUnfollow(ep)) && !ep.dismissed

    val shows: ConcurrentHashMap<String, Any?> = ConcurrentHashMap()
    val shownShows: ConcurrentHashMap<String, Any?> = ConcurrentHashMap()

    val fresh: ConcurrentHashMap<String, Any?> = ConcurrentHashMap()

    /** The device's limit of episodes per show in My Feed, for shows without their own. */
    val feedLimit: Int = GalratorApp.settings.v.feedLimit

    /** [feed], newest first, less each show's episodes beyond its limit; a negative limit keeps all. */
    fun withinLimits(feed: List<Episode>): List<Episode> {
        val counts = HashMap<String, Int>()
        return feed.filter { e ->
            val limit = data.podcasts.firstOrNull { it.id == e.podcastId }?.rules?.feedLimit ?: feedLimit
            counts[e.podcastId] = (counts[e.podcastId] ?: 0) + 1
            limit < 0 || counts[e.podcastId]!! <= limit
        }
    }

}
