/*
 * Copies a playlist, moving ids in the set to the front for kind 0 while keeping each group's
 * order, or removing them otherwise.
 */
package app.galrator.android.model

internal class PlaylistEpisodeFilter(private val kind: Int, private val ids: Set<String>) : (Playlist) -> Playlist {
    override fun invoke(p: Playlist): Playlist = when (kind) {
        0 -> p.copy(
            episodeIds = p.episodeIds.filter { it in ids } + p.episodeIds.filter { it !in ids })
        else -> p.copy(episodeIds = p.episodeIds.filter { it !in ids })
    }
}
