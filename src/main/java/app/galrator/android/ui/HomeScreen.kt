/*
 * Home: the tabs of Settings.TAB_NAMES that are on, in the user's order, over the page of the tab
 * chosen (HomePageItems fills it), with a search field on demand, a check for new episodes
 * (ActionById id 25), a way to Settings and the "+" that adds a podcast. Long-pressing an
 * episode picks it; while episodes are picked a bar of actions for them sits over the list and
 * the pick sheet (to a playlist) under it.
 */
package app.galrator.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.galrator.android.ActionById
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.disposeWith
import app.galrator.android.feedbackBarHeight
import app.galrator.android.model.Episode
import app.galrator.android.model.Settings

/** Home, on [page] when given, else on the tab it was left on or the first one worth starting on. */
@Composable
fun HomeScreen(nav: Nav, page: Int? = null) {
    val lib = GalratorApp.lib
    val settings = GalratorApp.settings.values.asMutableState()
    val data = lib.state.asMutableState()
    val snips = GalratorApp.snips.all.asMutableState()
    val hidden by lib.hiddenShows.collectAsState()
    val v = settings.value
    val tabs = v.tabOrder.filter { v.tabOn(it) }
    val chosen = rememberSaveable { (page?.let { mutableIntStateOf(it) } ?: ActionById(23)()) as MutableIntState }
    val current = if (chosen.intValue in tabs || chosen.intValue == page) chosen.intValue else tabs.firstOrNull() ?: 0
    @Suppress("UNCHECKED_CAST")
    val searching = rememberSaveable { ActionById(24)() as MutableState<Boolean> }
    @Suppress("UNCHECKED_CAST")
    val query = rememberSaveable { ActionById(-1)() as MutableState<String> }
    val picking = remember { Picking() }
    DisposableEffect(picking) { picking.disposeWith(this) }
    BackHandler(picking.on) { picking.cancel() }
    BackHandler(!picking.on && searching.value) {
        searching.value = false
        query.value = ""
    }
    val gridState = remember { mutableIntStateOf(0) }
    val focus = LocalFocusManager.current

    // What the search asks for, while it is open and not blank: episodes by their or their show's
    // title, shows by title and playlists by name.
    val q = query.value.trim().takeIf { searching.value && it.isNotEmpty() }
    val showTitles = data.value.podcasts.associate { it.id to it.title }
    val episodeText = { e: Episode -> e.title + "\n" + (showTitles[e.podcastId] ?: "") }
    fun <T> List<T>.matching(text: (T) -> String): List<T> =
        if (q == null) this else filter { text(it).contains(q, ignoreCase = true) }

    // Rebuilt by the library when its data, the hidden shows or the explicit setting change; hidden
    // is read here so that hiding a show, and its undo, compose Home again.
    val views = hidden.let { lib.views() }
    val feed = views.myFeed.matching(episodeText)
    val inProgress = ArrayList<Any?>(views.inProgress.matching(episodeText))
    val waiting = feed.filterNot { it.isInProgress }
    val ready = waiting.filter { it.state.isDone }
    val editing = waiting.filter { it.state.isBusy }
    val notEdited = waiting.filter { !it.state.isDone && !it.state.isBusy }
    val fresh = views.newReleases.matching(episodeText)
    val playlists = data.value.playlists.matching { it.name }
    val downloads = views.downloads.matching(episodeText)
    @Suppress("UNCHECKED_CAST")
    val sizes = remember(views) { PairAction(3, views, lib)() as Map<Any?, Any?> }
    val shows = lib.shows().sortedBy { it.title.lowercase() }.matching { it.title }
    @Suppress("UNCHECKED_CAST")
    val page = HomePageItems(
        current, feed, inProgress, ready, editing, inProgress, notEdited, lib, nav, fresh, playlists,
        downloads, shows, v.showsLook != "list", data as MutableState<Any?>, settings, picking,
        v.feedLook == "art", snips as MutableState<Any?>, sizes, gridState,
    )
    val pickable: List<Episode> = when (current) {
        0 -> ready + editing + inProgress.map { it as Episode } + notEdited
        2 -> downloads
        5 -> fresh
        else -> emptyList()
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 6.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Tabs(tabs.map { Settings.TAB_NAMES[it] }, tabs.indexOf(current)) { at ->
                    picking.cancel()
                    chosen.intValue = tabs[at]
                }
            }
            PressIcon("Search", {
                searching.value = !searching.value
                query.value = ""
            }) { Magnifier() }
            PressIcon("Check for new episodes", { ActionById(25)() }) { Icon(Icons.Filled.Refresh, contentDescription = null) }
            PressIcon("Settings", { nav.push(Screen.Settings) }) { settingsSlidersIcon() }
            AddSquare { nav.push(Screen.Add) }
        }
        Hairline()
        if (picking.on) {
            PickActions(
                picking, pickable.map { it.id }, ContentLambda(if (current == 2) 25 else 27), ContentLambda(26),
            )
        }
        val listState = rememberSaveable(current, saver = LazyListState.Saver) { LazyListState() }
        PagedLazyColumn(
            Modifier.weight(1f).layout(PagingLayoutLambda(gridState, 1)),
            listState,
            { focus.clearFocus() },
            with(LocalDensity.current) { feedbackBarHeight.toDp() },
            null,
            true,
            emptyMap<Any, NearbyRange>(),
            true,
        ) { scope ->
            if (searching.value) scope.item(key = "search") { HomeSearchField(query) }
            page(scope)
        }
        PickSheet(picking) { ids -> nav.push(Screen.AddToPlaylist(ids.toList())) }
    }
}
