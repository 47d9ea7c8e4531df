/*
 * Everything the library stores in library.json: the shows, the episodes by id, the Up Next queue
 * and the playlists. Every change is a copy, made by the helpers here or by copy.
 */
package app.galrator.android.model

import kotlinx.serialization.Serializable

@Serializable
data class LibraryData(
    val podcasts: List<Podcast> = emptyList(),
    val episodes: Map<String, Episode> = emptyMap(),
    /** Episode ids, in play order. */
    val upNext: List<String> = emptyList(),
    val playlists: List<Playlist> = emptyList(),
) {
    /** Puts [playlist] in place of the stored one with the same id. */
    fun replacePlaylist(playlist: Playlist): LibraryData =
        copy(playlists = playlists.map { if (it.id == playlist.id) playlist else it })

    /** Changes the episode ids of playlist [id]; an unknown id changes nothing. */
    fun updatePlaylist(id: String, change: (List<String>) -> List<String>): LibraryData =
        copy(playlists = playlists.map { if (it.id == id) it.copy(episodeIds = change(it.episodeIds)) else it })

    /** Takes the episode out of Up Next. */
    fun dequeue(id: String): LibraryData = copy(upNext = upNext - id)

    fun emptyQueue(): LibraryData = copy(upNext = emptyList())
}

@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val episodeIds: List<String> = emptyList(),
)
