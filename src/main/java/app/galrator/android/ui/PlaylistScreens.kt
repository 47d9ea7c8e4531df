/*
 * The playlist screens. PlaylistScreen lists one playlist's episodes with a Play button that
 * starts the first unplayed one and makes the rest Up Next, and the followed shows whose new
 * episodes go to it. AddToPlaylistScreen adds chosen episodes to a playlist picked from the list
 * (its rows show how many episodes each holds) or to a new one named there.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.invoke
import app.galrator.android.model.Episode
import app.galrator.android.model.Playlist
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.text_field.TextFieldMMD
import java.util.UUID

/** Adds the episodes in [episodes] to [playlist], confirms and steps back. */
internal fun PlaylistClickAction(playlist: Playlist, episodes: ArrayList<*>, nav: Nav): () -> Unit =
    AddScreenAddAction(playlist, episodes, nav, 1)

@Composable
fun PlaylistScreen(nav: Nav, id: String) {
    val lib = GalratorApp.lib
    val data by lib.state.collectAsState()
    val playlist = data.playlists.firstOrNull { it.id == id }
    if (playlist == null) {
        GonePage(nav, id)
        return
    }
    // Ids whose episode the library dropped are left out.
    val episodes = remember(playlist, data.episodes) { playlist.episodeIds.mapNotNullTo(ArrayList()) { data.episodes[it] } }
    val routes by lib.playlistRoutes.collectAsState()
    val shows = remember(data.podcasts) { data.podcasts.filter { it.followed } }
    val play = remember(episodes, nav) { PairAction(13, episodes, nav) }
    Column(Modifier.fillMaxSize()) {
        Header(playlist.name, nav::back, "Back") {}
        LazyColumn(Modifier.weight(1f)) {
            if (episodes.isEmpty()) {
                item { SmallContent.emptyPlaylistNote(this) }
            } else {
                item {
                    ButtonMMD(
                        onClick = { play() },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 12.dp),
                    ) { SmallContent.playLabel(this) }
                }
            }
            // No keys: a playlist may hold an episode twice.
            items(episodes) { e ->
                EpisodeRow(ep = e, nav = nav, show = true, yourList = true, size = null, picking = null)
            }
            // Switching a show on sends its new episodes here and adds the ones in the feed now.
            if (shows.isNotEmpty()) {
                item { SectionTitle("New episodes from") }
                items(shows, key = { "show:" + it.id }) { show ->
                    SwitchRow(title = show.title, checked = routes[show.id] == id, onCheckedChange = { on ->
                        routeShowAction(lib, show.id, if (on) playlist else null)()
                        if (on) addShowToPlaylistAction(lib, show.id, playlist)()
                    })
                }
            }
        }
    }
}

@Composable
fun AddToPlaylistScreen(nav: Nav, episodeIds: List<String>) {
    val lib = GalratorApp.lib
    val data by lib.state.collectAsState()
    val episodes = remember(episodeIds, data.episodes) { episodeIds.mapNotNullTo(ArrayList<Episode>()) { data.episodes[it] } }
    val playlists = data.playlists
    // Each row adds the episodes to its playlist when tapped.
    val row = remember(playlists, episodes, nav) { HomeScreenItemContent(playlists, episodes, nav) }
    val name = rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Header("Add to playlist", nav::back, "Back") {}
        LazyColumn(Modifier.weight(1f)) {
            items(playlists.size, key = { playlists[it].id }) { index -> row(this, index) }
            item { SmallContent.newPlaylistTitle(this) }
            item {
                TextFieldMMD(
                    name.value,
                    { name.value = it },
                    Modifier.fillMaxWidth().padding(horizontal = Space.Margin),
                    placeholder = playlistNamePlaceholder,
                    singleLine = true,
                )
            }
            item {
                ButtonMMD(
                    onClick = {
                        // The new playlist goes after the others, then takes the episodes like any
                        // playlist picked from the list.
                        val playlist = Playlist(UUID.randomUUID().toString(), name.value.trim())
                        lib.edit { playlist.invoke(it) }
                        PlaylistClickAction(playlist, episodes, nav)()
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 12.dp),
                    enabled = name.value.isNotBlank(),
                ) { SmallContent.createPlaylistLabel(this) }
            }
        }
    }
}
