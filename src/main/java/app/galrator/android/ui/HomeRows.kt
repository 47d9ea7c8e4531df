/*
 * The parts of Home's pages besides the episode row: the tabs, the show tiles of the Shows grid
 * and their height, the show and playlist rows of the lists with their swipe actions, the My Feed
 * sections, the Downloads header, the snips list, the item keys, and the bar of actions and the
 * sheet while episodes are picked.
 */
package app.galrator.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.galrator.android.Actions
import app.galrator.android.Artwork
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.edit.SnipExport
import app.galrator.android.feedbackBarHeight
import app.galrator.android.format
import app.galrator.android.sendSnipEverywhere
import app.galrator.android.model.Episode
import app.galrator.android.model.Library
import app.galrator.android.model.Playlist
import app.galrator.android.model.Podcast
import app.galrator.android.model.Snip
import com.calralin.mmd.components.text.TextMMD
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** A row of tabs named by [tabs], the one at [selected] marked; [onSelect] gets the position tapped. */
@Composable
fun Tabs(tabs: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        tabs.forEachIndexed { index, name ->
            val on = index == selected
            Column(
                Modifier.semantics { this.selected = on }.clickable(role = Role.Tab) { onSelect(index) }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TextMMD(
                    name,
                    maxLines = 1,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.padding(top = 4.dp).width(24.dp).height(Space.Rule).background(if (on) Color.Black else Color.Transparent))
            }
        }
    }
}

/** The height of the Shows grid's tiles: as many whole rows as fit fill the list's height. */
class HomeScreenTileHeight(private val listHeight: MutableIntState) {
    /** The height in pixels of a tile [side] pixels wide, with [gap] pixels under each row. */
    fun of(side: Int, gap: Int): Int {
        val height = listHeight.intValue
        if (height <= 0 || side <= 0) return side
        val rows = ((height + gap) / (side + gap)).coerceAtLeast(1)
        return (height + gap) / rows - gap
    }
}

/** One row of the Shows grid: up to three show tiles, each opening its show. */
@Composable
fun ShowTileRow(shows: List<Podcast>, nav: Nav, rowIndex: Int, tileHeight: HomeScreenTileHeight) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(start = Space.Margin, end = Space.Margin, top = if (rowIndex == 0) 8.dp else 0.dp)) {
        val gap = 8.dp
        val density = LocalDensity.current
        val side = (maxWidth - gap * 2) / 3
        val height = with(density) { tileHeight.of(side.roundToPx(), gap.roundToPx()).toDp() }
        Row(Modifier.padding(bottom = gap), horizontalArrangement = Arrangement.spacedBy(gap)) {
            for (show in shows) ShowTile(show, nav, Modifier.size(side, height))
        }
    }
}

/** One show of the grid: its art, opening the show. */
@Composable
fun ShowTile(show: Podcast, nav: Nav, modifier: Modifier) {
    Artwork(
        show.artworkUrl,
        modifier.semantics { contentDescription = show.title }
            .clickable(role = Role.Button) { nav.push(Screen.Show(show.feedUrl)) },
        4.dp,
        320,
    )
}

/** Unsubscribes from [podcast], behind an undo. */
fun deletePodcast(podcast: Podcast) {
    Actions.deleteShow(podcast)
}

/** Opens the settings of [podcast]. */
fun openSettings(nav: Nav, podcast: Podcast) {
    nav.push(Screen.ShowSettings(podcast.id))
}

/** Disarms the unsubscribe row when it has not been tapped again within three seconds. */
suspend fun showSettingsEffect(armed: MutableState<Boolean>) {
    delay(3000)
    armed.value = false
}

/** Swiping a show away unsubscribes from it. */
internal fun showAction(podcast: Podcast) {
    deletePodcast(podcast)
}

/** A show row opens the show. */
internal fun showNavAction(nav: Nav, podcast: Podcast) {
    nav.push(Screen.Show(podcast.feedUrl))
}

/** The swipe actions of a show row: Settings and Delete. */
@Composable
internal fun showBlock(nav: Nav, podcast: Podcast) {
    HomeScreenSwipeActions(nav, podcast)
}

/** A show row: its artwork, title and how many unplayed episodes it had in the last 30 days. */
@Composable
internal fun RowScope.showRowBlock(lib: Library, p: Podcast) {
    Artwork(p.artworkUrl, Modifier.size(40.dp), 4.dp, 120)
    Spacer(Modifier.width(12.dp))
    TextMMD(p.title, Modifier.weight(1f).padding(vertical = 12.dp), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
    val recent = lib.views().unplayedRecent[p.id] ?: 0
    if (recent > 0) TextMMD(recent.toString(), Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.labelMedium)
}

/** Deletes a playlist, with an undo that puts it back where it was. */
internal fun playlistAction(lib: Library, p: Playlist) {
    val at = lib.data.playlists.indexOfFirst { it.id == p.id }
    lib.edit { data -> data.copy(playlists = data.playlists.filterNot { it.id == p.id }) }
    Feedback.show("Playlist deleted.", 8, "Undo") {
        lib.edit { data ->
            val list = data.playlists.filterNot { it.id == p.id }.toMutableList()
            list.add(at.coerceIn(0, list.size), p)
            data.copy(playlists = list)
        }
    }
}

/** A playlist row opens the playlist. */
internal fun snipRowsAction(nav: Nav, p: Playlist) {
    nav.push(Screen.PlaylistView(p.id))
}

/** The swipe action of a playlist row: Delete. */
@Composable
internal fun playlistRowBlock(lib: Library, p: Playlist) {
    SwipeButton("Delete", true, Icons.Default.Delete) { playlistAction(lib, p) }
}

/** A playlist row: its name and how many episodes it holds. */
@Composable
internal fun RowScope.showRowBlock(p: Playlist) {
    TextMMD(p.name, Modifier.weight(1f).padding(vertical = 14.dp), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
    TextMMD(p.episodeIds.size.toString(), Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.labelMedium)
}

/** Item keys of Home's lists, picked by id: 1 playlists, 2 downloads, 3 grid rows, else shows. */
class ItemKey(private val id: Int) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = when (id) {
        1 -> "p" + (item as Playlist).id
        2 -> "d" + (item as Episode).id
        3 -> "g" + (item as IndexedValue<*>).index
        else -> "s" + (item as Podcast).id
    }
}

/**
 * One section of the grouped My Feed: a title, with a hairline above all but the first section
 * shown ([first]), then its episodes keyed under [tag]. An empty section shows nothing.
 */
internal fun homeSection(
    first: Ref.BooleanRef,
    scope: LazyListScope,
    nav: Nav,
    picking: Picking,
    rowArt: Boolean,
    title: String,
    list: List<Any?>,
    tag: String,
) {
    if (list.isEmpty()) return
    val rule = !first.element
    first.element = false
    scope.item(key = "h$tag") {
        if (rule) Hairline(Modifier.padding(top = 8.dp))
        SectionTitle(title)
    }
    val rows = HomeScreenEpisodeContent(list, nav, picking, rowArt, 0)
    scope.items(list.size, { tag + (list[it] as Episode).id }) { rows(this, it) }
}

/** The head of Downloads: how many episodes are kept and the room they take. */
@Composable
internal fun DownloadsHeader(list: List<Any?>, sizes: Map<Any?, Any?>) {
    val total = list.sumOf { (sizes[(it as Episode).id] as Long?) ?: 0L }
    Note("${list.size} downloaded \u00b7 ${sizeText(total)}")
}

/** The snips, newest first, each opening its episode, with its actions; a note when there are none. */
fun LazyListScope.snipRows(snips: List<Any?>, nav: Nav) {
    if (snips.isEmpty()) {
        item { SnipsScreenLambda.noSnipsNote(this) }
        return
    }
    items(snips.size, { "n" + (snips[it] as Snip).id }) { index ->
        val snip = snips[index] as Snip
        Column(
            Modifier.fillMaxWidth().clickable { nav.push(Screen.Episode(snip.episodeId)) }
                .padding(horizontal = Space.Margin, vertical = 10.dp),
        ) {
            TextMMD(snip.title, maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            TextMMD(
                listOf(snip.showTitle, snip.episodeTitle, format(snip.start)).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            TextMMD(snip.quote, Modifier.padding(top = 4.dp), maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            // Its range is changed in SnipEdit; Send takes it to every connected tool; Delete has an undo.
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val scope = rememberCoroutineScope()
                PillButton("Edit", selected = false) { nav.push(Screen.SnipEdit(snip.episodeId, snip.start, snip.title)) }
                if (SnipExport.connected().isNotEmpty()) PillButton("Send", selected = false) { scope.launch { sendSnipEverywhere(SnipExport.connected(), snip.id) } }
                PillButton("Delete", selected = false) { Actions.deleteSnip(snip) }
            }
        }
        RowDivider()
    }
}

/**
 * The bar over a list while episodes are picked: how many, All (pick all of [items] or none),
 * Played and [label] (the delete of this list, "Delete" unless given) for the picked ones, and a
 * close mark.
 */
@Composable
fun PickActions(
    picking: Picking,
    items: List<String>,
    onDelete: (Set<String>) -> Any?,
    onPlayed: (Set<String>) -> Any?,
    label: String = "Delete",
) {
    val picked = picking.picked
    val done = { picking.cancel() }
    Row(
        Modifier.fillMaxWidth().background(Color.White).border(BorderStroke(1.dp, Color.Black))
            .padding(start = 4.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PressIcon("Done", done) { CloseX() }
        TextMMD("${picked.size} picked", Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.titleSmall)
        PillButton("All", Modifier.padding(4.dp), selected = items.isNotEmpty() && picked.containsAll(items)) {
            PairAction(8, picking, ArrayList(items))()
            if (picking.picked.isEmpty()) done()
        }
        PillButton("Played", Modifier.padding(4.dp), selected = false, enabled = picked.isNotEmpty()) {
            onPlayed(picked)
            done()
        }
        PillButton(label, Modifier.padding(4.dp), selected = false, enabled = picked.isNotEmpty()) {
            onDelete(picked)
            done()
        }
    }
}

/**
 * The sheet under a list while episodes are picked, where the mini player would be (App hides it
 * while any list picks): Playlist hands the picked ones to [onPicked] and ends picking.
 */
@Composable
fun PickSheet(picking: Picking, onPicked: (Set<String>) -> Unit) {
    if (!picking.on) return
    // Clear of the feedback bar that floats over the bottom of Home and a show's page.
    val bar = with(LocalDensity.current) { feedbackBarHeight.toDp() }
    Column(Modifier.fillMaxWidth().background(Color.White).padding(bottom = bar)) {
        SheetDivider()
        PillButton("Playlist", Modifier.padding(horizontal = Space.Margin, vertical = 8.dp), selected = false) {
            onPicked(picking.picked)
            picking.cancel()
        }
    }
}
