/*
 * A show in the library: its header, how many of its episodes wait in My Feed, its episodes newest
 * first (ListScopeContent), and the playlist its new episodes also go to (PlaylistAddAction). The
 * top bar checks the feed for new episodes (ScreenActionLambda) and opens the show's settings.
 */
package app.galrator.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.galrator.android.Actions
import app.galrator.android.Artwork
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.disposeWith
import app.galrator.android.feedbackBarHeight
import app.galrator.android.model.Episode
import app.galrator.android.model.Library
import app.galrator.android.model.Playlist
import app.galrator.android.model.Podcast
import com.calralin.mmd.components.text.TextMMD

/** One episode row of a show's list, keyed by the episode's id. */
class ShowItem(val episode: Episode) {
    val key: String get() = episode.id
}

@Composable
fun ShowScreen(nav: Nav, feedUrl: String) {
    val lib = GalratorApp.lib
    val scope = rememberCoroutineScope()
    val data by lib.state.collectAsState()
    val routes by lib.playlistRoutes.collectAsState()
    val picking = remember { Picking() }
    DisposableEffect(picking) { picking.disposeWith(this) }
    BackHandler(picking.on) { picking.cancel() }
    // Set while a check for new episodes runs.
    val started = remember { mutableStateOf(false) }
    // Found by feed URL or by id, as Library.podcast finds a show.
    val podcast = data.podcasts.firstOrNull { it.id == feedUrl || it.feedUrl == feedUrl }
    Column(Modifier.fillMaxSize()) {
        if (podcast == null) {
            Header("", nav::back, "Back") {}
            return@Column
        }
        val refresh = remember(podcast.id) { ScreenActionLambda(scope, started, lib, podcast.id) }
        Header("", nav::back, "Back") {
            PressIcon("Check for new episodes", refresh) { Icon(Icons.Filled.Refresh, contentDescription = null) }
            PressIcon("Show settings", { nav.push(Screen.ShowSettings(podcast.id)) }) {
                Icon(SlidersIcon, contentDescription = null)
            }
        }
        val episodes = data.episodes.values.filter { it.podcastId == podcast.id && !lib.hidesExplicit(it) }
            .sortedByDescending { it.pubDate }
        if (picking.on) {
            PickActions(
                picking, episodes.map { it.id }, { ids -> Actions.deleteMany(ids) }, { ids -> Actions.markPlayedMany(ids) },
            )
        }
        val waiting = remember(data, podcast.id) { lib.myFeed().count { it.podcastId == podcast.id } }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = with(LocalDensity.current) { feedbackBarHeight.toDp() }),
        ) {
            ListScopeContent(waiting, episodes.map { ShowItem(it) }, podcast, nav, picking)
            showPlaylists(lib, podcast.id, data.playlists, routes[podcast.id])
        }
        PickSheet(picking) { ids -> nav.push(Screen.AddToPlaylist(ids.toList())) }
    }
}

/** The show's artwork and title, over a hairline. */
@Composable
internal fun ShowHeader(podcast: Podcast) {
    Row(Modifier.fillMaxWidth().padding(Space.Margin, 16.dp, Space.Margin, 12.dp)) {
        Artwork(podcast.artworkUrl, Modifier.size(96.dp), 4.dp, 256)
        TextMMD(
            podcast.title.withExplicit(podcast.listedExplicit),
            Modifier.padding(start = 12.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            inlineContent = ExplicitMark,
            style = MaterialTheme.typography.titleLarge,
        )
    }
    Hairline()
}

/** Steers to My Feed, where [index] of the show's episodes wait. */
@Composable
internal fun PodcastScreenShowSteering(index: Int, nav: Nav) {
    SettingsLink(if (index == 1) "1 episode waits in My Feed" else "$index episodes wait in My Feed", null) {
        nav.open(Screen.Tab(0))
    }
}

/** One episode of the show: its date, length and edit state, without the show's name. */
@Composable
internal fun ShowEpisodeRow(row: ShowItem, nav: Nav, picking: Picking) {
    EpisodeRow(row.episode, nav, false, false, null, picking, true, false)
}

/**
 * The playlist the show's new episodes also go to, [route] or none; with one chosen, the show's
 * episodes already in My Feed can be added to it now.
 */
private fun LazyListScope.showPlaylists(lib: Library, id: String, playlists: List<Playlist>, route: String?) {
    item { SectionTitle("Also add to a playlist") }
    if (playlists.isEmpty()) {
        item { Note("Make one first: select episodes, then Playlist.") }
        return
    }
    item { ChoiceRow("None", route == null, onClick = routeShowAction(lib, id, null)) }
    items(playlists, key = { "playlist:" + it.id }) { p -> ChoiceRow(p.name, route == p.id, onClick = routeShowAction(lib, id, p)) }
    playlists.firstOrNull { it.id == route }?.let { routed ->
        item { ActionRow("Add its episodes in My Feed now", addShowToPlaylistAction(lib, id, routed)) }
    }
}
