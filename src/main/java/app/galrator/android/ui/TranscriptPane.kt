/*
 * The transcript pane of the Playing screen: the episode's lines with the one being heard in bold,
 * following playback (the uuid file's followPosition) until the reader scrolls away, when a
 * SideSpot leads back. Speaker names head their turns and open SpeakerName. A long press picks
 * lines, which can then be heard on their own or snipped (Screen.SnipEdit). With scripture
 * passages, a ScripturePill switches to their list (ScriptureListContent), and a passage opens in
 * the ScriptureReader, whose verses follow playback the same way.
 */
package app.galrator.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.galrator.android.Actions
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.SharedHelpers
import app.galrator.android.format
import app.galrator.android.model.Analysis
import app.galrator.android.model.Episode
import app.galrator.android.model.Profanity
import app.galrator.android.model.Scripture.Passage
import app.galrator.android.play.PlayerHub
import com.calralin.mmd.components.text.TextMMD

/** The tint behind picked lines. */
private val PickedTint = Color.Black.copy(alpha = 0.08f)

/**
 * The transcript of [episode] from [analysis], and its scripture [passages] behind a pill when
 * it has any ([scriptureFirst] shows them first); [onOpen] opens a passage in the reader.
 */
@Composable
fun TranscriptPane(
    episode: Episode,
    analysis: Analysis,
    ui: PlayerHub.Ui,
    nav: Nav,
    passages: List<Passage>,
    scriptureFirst: Boolean,
    onOpen: (Passage) -> Unit,
) {
    val hub = GalratorApp.player
    val showScripture = remember(episode.id) { mutableStateOf(scriptureFirst) }
    val lines = analysis.transcript
    Column(Modifier.fillMaxSize()) {
        if (passages.isNotEmpty() && lines.isNotEmpty()) {
            ScripturePill(
                !showScripture.value, showScripture.value,
                { showScripture.value = false }, { showScripture.value = true },
                Modifier.padding(horizontal = Space.Margin, vertical = 8.dp),
            )
        }
        if (passages.isNotEmpty() && (showScripture.value || lines.isEmpty())) {
            // The passage being heard, if any.
            val current = passages.indexOfFirst { ui.position >= it.start && ui.position < it.end }
            LazyColumn(Modifier.fillMaxSize()) {
                ScriptureListContent(passages, onOpen, { hub.seek(it.start); hub.resume() }, current, ui)
            }
        } else {
            TranscriptLines(episode, analysis, ui, nav)
        }
    }
}

@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TranscriptLines(episode: Episode, analysis: Analysis, ui: PlayerHub.Ui, nav: Nav) {
    val hub = GalratorApp.player
    val lines = analysis.transcript
    val marks = remember(lines) { lines.map { it.start } }
    // The start of the line being heard, or -1 before the first.
    val at = SharedHelpers.followPosition(ui, marks)
    val current = if (at < 0) -1 else marks.binarySearch(at).coerceAtLeast(-1)
    val following = remember(episode.id) { mutableStateOf(true) }
    val picked = remember(episode.id) { mutableStateOf<IntRange?>(null) }
    val chosenPlaying = remember(episode.id) { mutableStateOf(false) }
    val list = rememberLazyListState()
    val userScroll = remember(following) { stopFollowing(following) }
    LaunchedEffect(current, following.value) {
        if (following.value && current >= 0) list.animateScrollToItem((current - 2).coerceAtLeast(0))
    }
    // The picked lines play to their end and no further.
    LaunchedEffect(chosenPlaying.value, ui.position) {
        val last = picked.value?.let { lines.getOrNull(it.last) }
        if (chosenPlaying.value && (last == null || ui.position >= last.end)) {
            if (last != null) hub.player.pause()
            chosenPlaying.value = false
        }
    }
    val clean = Actions.isClean(episode)
    val godsName = GalratorApp.settings.v.muteGodsName
    Box(Modifier.fillMaxSize().semantics { StateCallback(following as MutableState<Any?>, 19)(this) }) {
        LazyColumn(Modifier.fillMaxSize().nestedScroll(userScroll), list) {
            itemsIndexed(lines) { i, line ->
                val speaker = speakerAt(analysis, line.start)
                if (speaker != null && (i == 0 || speaker != speakerAt(analysis, lines[i - 1].start))) {
                    TextMMD(
                        analysis.speakers.firstOrNull { it.id == speaker }?.name?.takeIf { it.isNotBlank() } ?: "Speaker $speaker",
                        Modifier.clickable(role = Role.Button) { nav.push(Screen.SpeakerName(episode.id, speaker)) }
                            .padding(start = Space.Margin, top = 12.dp, end = Space.Margin, bottom = 2.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                val range = picked.value
                TextMMD(
                    if (clean) Profanity.censor(line.text, godsName) else line.text,
                    Modifier.fillMaxWidth().background(if (range != null && i in range) PickedTint else Color.Transparent)
                        .combinedClickable(
                            onClick = {
                                if (range == null) {
                                    hub.seek(line.start)
                                    following.value = true
                                } else {
                                    picked.value = if (i < range.first) i..range.last else range.first..i
                                }
                            },
                            onLongClick = { if (range == null) picked.value = i..i },
                        )
                        .padding(horizontal = Space.Margin, vertical = 4.dp),
                    fontWeight = if (i == current) FontWeight.Bold else null,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        Box(Modifier.align(Alignment.BottomEnd).padding(12.dp)) {
            SideSpot(current < list.firstVisibleItemIndex, { !following.value && current >= 0 }, { following.value = true })
        }
        val range = picked.value
        if (range != null) {
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.White)
                    .border(1.dp, Color.Black).padding(start = 4.dp, end = Space.Margin),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PressIcon("Done", {
                    picked.value = null
                    chosenPlaying.value = false
                }) { CloseX() }
                val count = range.last - range.first + 1
                TextMMD(
                    if (count == 1) "1 line" else "$count lines",
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                Box(
                    Modifier.size(48.dp).semantics { StateCallback(chosenPlaying as MutableState<Any?>, 15)(this) }
                        .clickable(role = Role.Button) {
                            if (chosenPlaying.value && ui.playing) {
                                hub.player.pause()
                                chosenPlaying.value = false
                            } else lines.getOrNull(range.first)?.let {
                                hub.seek(it.start)
                                hub.resume()
                                chosenPlaying.value = true
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    PlayPauseIcon(chosenPlaying.value && ui.playing, 24.dp)
                }
                RoundButton("Snip", {
                    val chosen = lines.subList(range.first, (range.last + 1).coerceAtMost(lines.size))
                    if (chosen.isNotEmpty()) {
                        val start = chosen.first().start
                        Actions.saveSnip(start, chosen.last().end, episode.id, chosen.joinToString(" ") { it.text }, null)
                        picked.value = null
                        chosenPlaying.value = false
                        nav.push(Screen.SnipEdit(episode.id, start, GalratorApp.snips.snip(episode.id, start)?.title ?: ""))
                    }
                }) { ScissorsIcon(16.dp) }
            }
        }
    }
}

/** Turns following off once the reader scrolls the list by hand. */
private fun stopFollowing(following: MutableState<Boolean>) = object : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (source == NestedScrollSource.UserInput) following.value = false
        return Offset.Zero
    }
}

/** The speaker talking at [t] seconds, by the analysis's turns; null without turns. */
private fun speakerAt(analysis: Analysis, t: Double): Int? = analysis.turns.lastOrNull { it.start <= t + 0.05 }?.speaker

/**
 * A round spot at the side of a list while [shown] gives true, pointing [up] or down to where
 * playback is; a tap follows playback again.
 */
@Composable
fun SideSpot(up: Boolean, shown: () -> Any?, onClick: () -> Any?) {
    if (shown() != true) return
    Box(
        Modifier.size(44.dp).clip(CircleShape).background(Color.White).border(1.dp, Color.Black, CircleShape)
            .semantics { contentDescription = "Follow playback" }
            .clickable(role = Role.Button) { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Triangle(up)
    }
}

/** Two halves, Transcript and Scripture, the [first] or [second] of them chosen. */
@Composable
fun ScripturePill(
    first: Boolean,
    second: Boolean,
    onClick: () -> Unit,
    onOtherClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier.clip(CircleShape).border(1.dp, Color.Black, CircleShape)) {
        for ((label, on, click) in listOf(Triple("Transcript", first, onClick), Triple("Scripture", second, onOtherClick))) {
            TextMMD(
                label,
                Modifier.background(if (on) Color.Black else Color.White).semantics { selected = on }
                    .clickable(role = Role.Tab, onClick = click).padding(horizontal = 14.dp, vertical = 6.dp),
                color = if (on) Color.White else Color.Black,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * One scripture passage of the list: its reference, in bold while it is the [current] one heard,
 * the start of its words and its time. A tap opens it; the button plays it, or pauses it while
 * it plays.
 */
@Composable
fun ScriptureRow(
    index: Int,
    passage: Passage,
    onOpen: (Passage) -> Unit,
    onPlay: (Passage) -> Unit,
    current: Int,
    ui: PlayerHub.Ui,
) {
    val playing = index == current && ui.playing
    Row(
        Modifier.fillMaxWidth().heightIn(min = Space.Row).clickable(role = Role.Button) { onOpen(passage) }
            .padding(start = Space.Margin, end = Space.GutterEnd),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
            TextMMD(
                if (passage.translation.isBlank()) passage.reference else "${passage.reference} \u00b7 ${passage.translation}",
                fontWeight = if (index == current) FontWeight.Bold else null,
                style = MaterialTheme.typography.titleMedium,
            )
            TextMMD(passage.text, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
            TextMMD(format(passage.start), style = MaterialTheme.typography.labelSmall)
        }
        PressIcon(if (playing) "Pause" else "Play", { if (playing) GalratorApp.player.playPause() else onPlay(passage) }) {
            PlayPauseIcon(playing, 20.dp)
        }
    }
    RowDivider()
}

/**
 * The open [passage], verse by verse. The verse times are spread over the passage by length from
 * [offset]; the verse heard is bold and kept in view while [following], and a tap plays from a
 * verse. [scroll] keeps the verse at the top.
 */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun ScriptureReader(
    passage: Passage,
    verses: List<String>,
    ui: PlayerHub.Ui,
    scroll: MutableState<Int>,
    following: MutableState<Boolean>,
    offset: MutableDoubleState,
) {
    val hub = GalratorApp.player
    val from = offset.doubleValue
    val times = remember(verses.toList(), from, passage.end) {
        val total = verses.sumOf { it.length }.coerceAtLeast(1)
        var before = 0
        verses.map { verse -> (from + (passage.end - from) * before / total).also { before += verse.length } }
    }
    val heard = if (ui.position >= from && ui.position < passage.end) times.indexOfLast { it <= ui.position } else -1
    val list = rememberLazyListState(scroll.value)
    val userScroll = remember(following) { stopFollowing(following) }
    LaunchedEffect(list.firstVisibleItemIndex) { scroll.value = list.firstVisibleItemIndex }
    // Item 0 is the heading, so verse i is item i + 1: scrolling to item i keeps the verse
    // before it in view.
    LaunchedEffect(heard, following.value) {
        if (following.value && heard >= 0) list.animateScrollToItem(heard)
    }
    Box(Modifier.fillMaxSize().semantics { StateCallback(following as MutableState<Any?>, 19)(this) }) {
        LazyColumn(Modifier.fillMaxSize().nestedScroll(userScroll), list) {
            item {
                Column(Modifier.fillMaxWidth().padding(start = Space.Margin, top = 12.dp, end = Space.Margin, bottom = 8.dp)) {
                    TextMMD(passage.reference, style = MaterialTheme.typography.titleLarge)
                    if (passage.translation.isNotBlank()) {
                        TextMMD(passage.translation, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
            itemsIndexed(verses) { i, verse ->
                TextMMD(
                    verse,
                    Modifier.fillMaxWidth().clickable {
                        hub.seek(times[i])
                        following.value = true
                    }.padding(horizontal = Space.Margin, vertical = 4.dp),
                    fontWeight = if (i == heard) FontWeight.Bold else null,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        Box(Modifier.align(Alignment.BottomEnd).padding(12.dp)) {
            SideSpot(heard + 1 < list.firstVisibleItemIndex, { !following.value && heard >= 0 }, { following.value = true })
        }
    }
}

/** A passage's words split into its numbered verses, else into its sentences. */
internal fun versesOf(text: String): List<String> {
    val numbered = text.split(Regex("\\s+(?=\\d{1,3}\\s)")).map { it.trim() }.filter { it.isNotEmpty() }
    if (numbered.size > 1) return numbered
    return text.split(Regex("(?<=[.!?;])\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
}
