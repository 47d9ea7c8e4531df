/*
 * Swaps in the playlist at one index through library.edit, then routes each given show to the
 * playlist id; an index outside the list leaves every playlist unchanged.
 */
package app.galrator.android.model

internal class RouteShowsAction(
    private val library: Library,
    private val podcastIds: Set<String>,
    private val index: Int,
    private val playlist: Playlist,
    private val playlistId: String,
) : () -> Unit {
    override fun invoke() {
                library.edit {
            it.copy(playlists = it.playlists.mapIndexed { i, pl -> if (i == index) playlist else pl })
        }
                podcastIds.forEach { library.routeShow(it, playlistId) }
    }
}
