/*
 * The episode row of the lists and what it is made of: picking (multi-select by long press), the
 * row's play button (RowAction), the swipe row it sits in, the episode actions it offers
 * (EpisodeRowClick, in its own file), and the short texts its lines are made of: dates, lengths, sizes, ordinals and
 * short show names.
 */
package app.galrator.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.galrator.android.Actions
import app.galrator.android.Artwork
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.model.Episode
import com.calralin.mmd.components.text.TextMMD
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/** The check mark of the Played swipe button, built on first use. */
internal var _check: ImageVector? = null

/**
 * Multi-select of episodes: on while a list is picking, the picked episode ids, and anyOn while
 * any list picks (App hides the mini player then).
 */
class Picking {
    var on by mutableStateOf(false)
    var picked by mutableStateOf<Set<String>>(emptySet())

    /** Picks [id], or unpicks it; unpicking the last one ends picking. */
    fun toggle(id: String) {
        picked = if (id in picked) picked - id else picked + id
        if (picked.isEmpty()) cancel()
    }

    /** Ends picking and drops the picks. */
    fun cancel() {
        on = false
        picked = emptySet()
        anyOn = false
    }

    companion object {
        var anyOn by mutableStateOf(false)
    }
}

/** [bytes] as a short size: "850 KB", "42 MB", "1.2 GB". */
fun sizeText(bytes: Long): String {
    val mb = bytes / 1_000_000.0
    return when {
        mb >= 1000 -> "%.1f GB".format(mb / 1000)
        mb >= 1 -> "${mb.roundToInt()} MB"
        else -> "${(bytes / 1000.0).roundToInt()} KB"
    }
}

/** The day of [ms] as month and day, "Mar 5". */
fun shortDate(ms: Long): String = SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(ms))

/** [minutes] as "N min", or "H h M min" from an hour up. */
fun minutesText(minutes: Int): String = if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"

/** The length of [ep] in words: the time left once started, else its length; "" when unknown. */
fun brief(ep: Episode): String {
    val seconds = if (ep.isInProgress) ep.remaining else ep.duration
    if (seconds == null || seconds <= 0) return ""
    val length = minutesText((seconds / 60).roundToInt())
    return if (ep.isInProgress) "$length left" else length
}

/** [n] with its English ordinal ending: 1st, 2nd, 3rd, 4th, 11th, 22nd. */
fun ordinal(n: Int): String {
    val end = if (n % 100 in 11..13) "th" else when (n % 10) {
        1 -> "st"
        2 -> "nd"
        3 -> "rd"
        else -> "th"
    }
    return "$n$end"
}

/** A show's title without its subtitle ("Show: the long part" or "Show - Network"), at most 28 characters. */
fun shortShowName(title: String): String {
    val head = title.split(": ", " - ", " | ", " \u2013 ", " \u2014 ").first().trim().ifBlank { title.trim() }
    return if (head.length > 28) head.take(27).trimEnd() + "\u2026" else head
}

/** The state of an episode's edit, for rows that show episodes edited or not. */
private fun editText(ep: Episode): String = when {
    ep.state.isDone -> ""
    ep.state.isBusy -> "Editing"
    ep.state.kind == "failed" -> "Couldn't edit"
    ep.editRequested -> "Waiting to edit"
    else -> "Not edited"
}

/** The play button of an episode row: pauses or resumes the loaded episode, or starts this one. */
@Composable
fun RowAction(episode: Episode, nav: Nav) {
    val loaded by GalratorApp.player.loaded.collectAsState()
    val current = loaded.episodeId == episode.id
    val playing = current && loaded.playing
    PressIcon(if (playing) "Pause" else "Play", { PlayEpisodeAction(current, episode, false, nav)() }) {
        PlayPauseIcon(playing, 22.dp)
    }
}

/**
 * A list row that slides aside under the finger to uncover [actions]; slid past most of its width
 * it runs [onSwipedAway]. A tap runs [onClick] (or closes the row when open), a long press
 * [onLongClick]. [trailing] sits at the row's end and opens the actions when tapped. [enabled]
 * false keeps it from sliding. [title] names the row for the accessibility action that opens it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SwipeRow(
    key: String,
    enabled: Boolean,
    title: String,
    onSwipedAway: () -> Unit,
    onClick: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    trailing: @Composable () -> Unit,
    onLongClick: (() -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    var offset by remember(key) { mutableFloatStateOf(0f) }
    var actionsWidth by remember { mutableIntStateOf(0) }
    var rowWidth by remember { mutableIntStateOf(0) }
    LaunchedEffect(enabled) { if (!enabled) offset = 0f }
    val toggle = { offset = if (offset == 0f) -actionsWidth.toFloat() else 0f }
    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().onSizeChanged { rowWidth = it.width }) {
            Row(
                Modifier.align(Alignment.CenterEnd).onSizeChanged { actionsWidth = it.width }.padding(end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { actions() }
            Row(
                Modifier.offset { IntOffset(offset.roundToInt(), 0) }.fillMaxWidth().background(Color.White)
                    .draggable(
                        rememberDraggableState { delta -> offset = (offset + delta).coerceIn(-rowWidth.toFloat(), 0f) },
                        Orientation.Horizontal,
                        enabled = enabled,
                        onDragStopped = {
                            offset = when {
                                offset < -rowWidth * 0.6f -> { onSwipedAway(); 0f }
                                offset < -actionsWidth / 2f -> -actionsWidth.toFloat()
                                else -> 0f
                            }
                        },
                    )
                    .combinedClickable(onLongClick = onLongClick) { if (offset != 0f) offset = 0f else onClick() }
                    .semantics {
                        if (enabled) customActions = listOf(CustomAccessibilityAction("Actions for $title") { toggle(); true })
                    }
                    .heightIn(min = Space.Row).padding(start = Space.Margin),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                content()
                Box(if (enabled) Modifier.clickable { toggle() } else Modifier) { trailing() }
            }
        }
        RowDivider()
    }
}

/**
 * An episode of a list: artwork when [art], title, and a line of the show ([show]), date, length,
 * edit state ([fresh]) and download [size]. Sliding it uncovers Played and Delete in your lists
 * ([yourList]), Remove download beside a size, else Mark played. With [picking], a long press
 * starts picking and taps pick.
 */
@Composable
fun EpisodeRow(
    ep: Episode,
    nav: Nav,
    show: Boolean,
    yourList: Boolean,
    size: String?,
    picking: Picking?,
    fresh: Boolean = false,
    art: Boolean = false,
) {
    val data by GalratorApp.lib.state.collectAsState()
    val podcast = data.podcasts.firstOrNull { it.id == ep.podcastId }
    val pickingNow = picking?.on == true
    val kind = if (!yourList) 2 else if (size != null) 1 else 0
    val swipedAway = remember(ep, kind) { EpisodeRowClick(ep, if (kind == 0) 9 else if (kind == 1) 15 else 16) }
    val onClick = { if (pickingNow) picking!!.toggle(ep.id) else nav.push(Screen.Episode(ep.id)) }
    val onLongClick = picking?.let { p -> { PairAction(0, p, ep)(); Unit } }
    SwipeRow(
        "episode:" + ep.id, !pickingNow, ep.title, swipedAway, onClick,
        { EpisodeRowActions(ep, kind)() }, { RowActionOrMark(nav, ep, picking, pickingNow)() }, onLongClick,
    ) {
        if (art) {
            Artwork(ep.artworkUrl ?: podcast?.artworkUrl, Modifier.size(Space.RowArt), 4.dp, 168)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
            TextMMD(
                ep.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = if (ep.played) FontWeight.Normal else FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            val line = listOf(
                if (show) podcast?.title?.let { shortShowName(it) } ?: "" else "",
                shortDate(ep.pubDate),
                brief(ep),
                if (fresh) editText(ep) else "",
                size ?: "",
            ).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
            TextMMD(
                line.withExplicit(ep.explicit),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                inlineContent = ExplicitMark,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
