/*
 * Builds click handlers that link a show to a playlist. One sets or clears the route, and the
 * other appends the show's current feed episodes to the routed playlist and confirms.
 */
package app.galrator.android.ui

import app.galrator.android.model.Library
import app.galrator.android.model.Playlist

/** Routes the show's new episodes to [playlist], or stops routing when it is null. */
internal fun routeShowAction(
    library: Library,
    showId: String,
    playlist: Playlist?,
): () -> Unit = {
    library.routeShow(showId, playlist?.id)
}

/** Adds the show's episodes already in the feed to its routed playlist, then confirms. */
internal fun addShowToPlaylistAction(
    library: Library,
    show: String,
    playlist: Playlist,
): () -> Unit = {
    val routeId = library.playlistRoutes.value[show]
    // Only when the show is routed to [playlist] are its episodes added, and confirmed.
    if (routeId == playlist.id) {
        // Only episodes already in the feed whose podcastId matches the show are taken, in feed
        // order.
        val episodeIds =
            library.myFeed()
                .filter { it.podcastId == show }
                .map { it.id }
        library.edit { it.updatePlaylist(routeId) { ids -> ids + episodeIds } }
        Feedback.show("Added to ${playlist.name}.")
    }
}
