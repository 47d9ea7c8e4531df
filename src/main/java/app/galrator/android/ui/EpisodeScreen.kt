/*
 * The episode screen: a header bar over a paged column that EpisodeScreenContent fills. The
 * screen holds the states the content reads: the analysis (read off the main thread and read again
 * after each edit of it), what the transcript contains, the episode's snips, the seconds left while
 * the player holds the episode, and showUi, which lets the long lists in after the first frame.
 * An episode the library no longer has shows GonePage instead.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import com.calralin.mmd.components.text.TextMMD
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun EpisodeScreen(nav: Nav, id: String) {
    val lib = GalratorApp.lib
    val data by lib.state.collectAsState()
    val t = data.episodes[id]
    // An episode whose show is gone from the library is gone with it.
    val p = t?.let { e -> data.podcasts.firstOrNull { it.id == e.podcastId } }
    if (t == null || p == null) {
        GonePage(nav, id)
        return
    }
    val rules = p.rules
    val loaded by GalratorApp.player.loaded.collectAsState()
    val ui by GalratorApp.player.ui.collectAsState()
    val isCurrent = loaded.episodeId == id
    val isPlaying = isCurrent && loaded.playing
    // While the player holds the episode its live position and length count; otherwise the saved
    // ones. A played episode counts as heard to the end, and an unknown length as not started.
    val position = if (isCurrent) ui.position else t.position
    val length = if (isCurrent && ui.duration > 0) ui.duration else t.duration ?: 0.0
    val progress = if (t.played) 1.0 else if (length > 0) position / length else 0.0
    // Whole seconds left while the player holds the episode; null when it holds another one.
    val countdown = remember(id) { mutableStateOf<Int?>(null) }
    SideEffect {
        countdown.value = if (isCurrent && length > 0) (length - position).coerceAtLeast(0.0).toInt() else null
    }
    val analysis = remember(id) { mutableStateOf(lib.analysisIfLoaded(id)) }
    // Read again whenever the episode changes (an edit finishing, a cut retallied) or a chapter is
    // switched, which changes only the analysis.
    LaunchedEffect(id, t, analysisEdits.intValue) {
        analysis.value = withContext(Dispatchers.IO) { lib.analysis(id) }
    }
    // Counting the transcript's words takes a moment on a long episode, so it runs off the main
    // thread; no transcript means nothing to report.
    val contentSelection = remember(id) { mutableStateOf<Content?>(null) }
    LaunchedEffect(analysis.value) {
        val a = analysis.value
        contentSelection.value = a?.let { withContext(Dispatchers.Default) { Content.of(it) } }
    }
    // The lists taken from the analysis come in after the first frame, so the screen opens at once.
    val showUi = remember(id) { mutableStateOf(false) }
    LaunchedEffect(id) {
        withFrameNanos { }
        showUi.value = true
    }
    val snips by GalratorApp.snips.all.collectAsState()
    val segmentRows = remember(snips, id) { mutableStateOf(snips.filter { it.episodeId == id }.sortedBy { it.start }) }
    val menu = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Header(p.title, nav::back, "Back") {
            // The menu's one entry turns back on the chapters switched off, so it shows only while
            // there are some.
            if (analysis.value?.disabledChapterStarts?.isNotEmpty() == true) {
                Box {
                    PressIcon("More", { menu.value = true }) { MoreIcon() }
                    DropdownMenu(menu.value, { menu.value = false }) {
                        DropdownMenuItem(
                            text = { TextMMD("All chapters on") },
                            onClick = {
                                PairAction(12, { menu.value = false }, t)()
                                analysisEdits.intValue++
                            },
                        )
                    }
                }
            }
        }
        PagedColumn(Modifier.weight(1f)) {
            EpisodeScreenContent(
                progress, t, rules, p, isCurrent, nav, countdown, isPlaying, analysis, showUi,
                contentSelection, id, segmentRows,
            )
        }
    }
}

/** What an episode or playlist screen shows once the library no longer has what it was opened on. */
@Composable
fun GonePage(nav: Nav, id: String) {
    Column(Modifier.fillMaxSize()) {
        Header("", nav::back, "Back") {}
        Note("This is no longer in your library.")
    }
}
