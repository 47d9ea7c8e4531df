/*
 * Computes one lazily built LibraryViews list or map, chosen by kind; each branch filters the
 * view's episodes, then sorts, groups or counts them.
 */
package app.galrator.android.model

internal class ViewsInitializer(private val views: LibraryViews, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> { val all = views.all; if (views.hideExplicit) all.filter { !it.explicit } else all }
        // An episode qualifies once its state is done or an edit has been requested.
        1 -> views.listed.filter { views.visible(it) && !it.played && (it.state.isDone || it.editRequested) }.sortedByDescending { it.pubDate }
            // Each show's newest, up to its limit: older unplayed ones leave My Feed.
            .let { views.withinLimits(it) }
        2 -> {
                    val followed = views.data.podcasts.asSequence()
                        .filter { it.followed && it.id !in views.hidden }
                        .mapTo(HashSet()) { it.id }
                    // 86,400,000 ms is one day, so this cutoff lies 14 days back.
                    val cutoff = System.currentTimeMillis() - 14L * 86_400_000
                    views.listed.filter { !it.played && !it.dismissed && it.podcastId in followed && it.pubDate > cutoff }.sortedWith(compareByDescending<Episode> { it.pubDate }.thenBy { it.title })
        }
        3 -> views.all.filter { it.isDownloaded && views.visible(it) }.sortedByDescending { it.pubDate }
        4 -> views.listed.filter { it.isInProgress && views.visible(it) }.sortedByDescending { it.pubDate }
        // Equal titles fall back to guid order.
        5 -> views.all.filter { it.editRequested && !it.state.isDone && it.state.kind != "failed" && it.podcastId !in views.hidden }.sortedWith(compareBy({ it.title }, { it.guid }))
        6 -> {
                    val cutoff = System.currentTimeMillis() - 30L * 86_400_000
                    // Counts unplayed episodes from the last 30 days per show id; shows with none
                    // are absent from the map.
                    views.listed.filter { !it.played && it.pubDate > cutoff }.groupingBy { it.podcastId }.eachCount()
        }
        else -> views.all.groupBy { it.podcastId }
    }
}
