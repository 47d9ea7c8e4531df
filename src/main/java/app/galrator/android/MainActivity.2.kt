/*
 * Composes the app's navigation root and its mini player. App shows the top screen of the stack
 * through ScreenSwitch, keeping saved state per screen key, and hands every screen a touch slop
 * widened to TAP_DRIFT. From the top screen, the keyboard and the player's loaded episode, it
 * decides whether the mini player shows and whether the feedback bar floats over the screen or
 * sits below it. MiniPlayer reads the loaded episode from the player and the library state, and
 * draws nothing when that episode is not in the library. Both write their measured pixel heights
 * into feedbackBarHeight and miniPlayerHeight.
 */
package app.galrator.android

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.galrator.android.ui.Hairline
import app.galrator.android.ui.Picking
import app.galrator.android.ui.PlayPauseIcon
import app.galrator.android.ui.shortShowName
import com.calralin.mmd.components.text.TextMMD

/** Finger travel that still counts as a tap. */
val TAP_DRIFT = 13.dp

/**
 * The navigation root: the top screen of [stack], the feedback bar and, while
 * an episode is loaded, the mini player.
 */
@Composable
internal fun App(stack: SnapshotStateList<Screen>) {
    val places = rememberSaveableStateHolder()
    // The callback given to Nav removes whatever was saved under a key in places. Keying remember
    // on stack and places keeps the same Nav across recompositions.
    val nav = remember(stack, places) { Nav(stack) { key -> places.removeState(key) } }
    // Back is only intercepted while more than one screen is stacked; with a single screen the
    // system handles back itself.
    BackHandler(enabled = stack.size > 1) { nav.back() }
    // last() throws on an empty list, so the stack must always hold at least one screen.
    val top = stack.last()
    // Taps steadier than the platform tuning: up to TAP_DRIFT of finger travel
    // still reads as a tap.
    val config = LocalViewConfiguration.current
    // At a density of 2.0, the 13 dp of TAP_DRIFT become 26 px.
    val slop = with(LocalDensity.current) { TAP_DRIFT.toPx() }
    // Delegation keeps every platform value except touchSlop. The object is rebuilt only when
    // config or slop changes.
    val steady = remember(config, slop) {
        object : ViewConfiguration by config {
            override val touchSlop get() = slop
        }
    }
    // Any nonzero keyboard inset counts as open, so the mini player drops out while typing.
    val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // Screens that take over the whole window get no mini player; neither does
    // an open picker.
    val hidden = top == Screen.Playing || top == Screen.Settings ||
        top == Screen.SettingsSearch || top == Screen.SettingsPlayback ||
        top == Screen.SettingsBackground || top == Screen.SettingsAi ||
        top == Screen.SettingsEditor || top == Screen.SettingsTranscription ||
        top == Screen.SettingsClean || top == Screen.SettingsFeed ||
        top == Screen.SettingsLook || top is Screen.SettingsPick || top == Screen.SettingsSnips ||
        top == Screen.SettingsTabs || top == Screen.SettingsHidden ||
        top == Screen.SettingsAbout || top == Screen.Report ||
        top is Screen.SpeakerName || top == Screen.Add ||
        top == Screen.SignIn || top == Screen.GroqKey ||
        top == Screen.GeminiKey || top == Screen.ScanSetup ||
        top is Screen.Instructions || top is Screen.ShowSettings ||
        top is Screen.ShowSettingsPart || top is Screen.SnipTool ||
        top == Screen.Welcome || top is Screen.SnipEdit ||
        top is Screen.AddToPlaylist || Picking.anyOn
    val loaded = GalratorApp.player.loaded.collectAsState()
    // derivedStateOf recomposes readers only when an episode appears or disappears, not on every
    // player update.
    val hasEpisode by remember {
        derivedStateOf { loaded.value.episodeId != null }
    }
    // With the keyboard closed, Home on top and an episode loaded, mini is true. Opening the
    // keyboard alone turns it false.
    val mini = !imeOpen && !hidden && hasEpisode
    // Where the feedback bar floats over the screen instead of sitting below it.
    val over = mini ||
        top == Screen.Home || top is Screen.Tab || top is Screen.Show ||
        top is Screen.PlaylistView || top == Screen.Playing
    CompositionLocalProvider(LocalViewConfiguration provides steady) {
        Column(Modifier.fillMaxSize().background(Color.White).systemBarsPadding()) {
            // weight(1f) gives the screen all height left over after a bar and mini player stacked
            // below.
            Box(Modifier.weight(1f)) {
                // Each screen keeps its saved state under its own key.
                places.SaveableStateProvider(top.toString()) {
                    // Saved state is keyed by top.toString(), so two screens with equal string
                    // forms share one saved state.
                    ScreenSwitch(top, nav)
                }
                if (over) {
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .onSizeChanged { feedbackBarHeight = it.height },
                    ) {
                        FeedbackBar()
                    }
                    // The recorded height is reset to 0 when the floating bar leaves composition,
                    // so a stale height is not kept.
                    DisposableEffect(Unit) { onDispose { feedbackBarHeight = 0 } }
                }
            }
            // The bar below the screen takes its own space, and its height is not recorded.
            if (!over) FeedbackBar()
            if (mini) {
                Column(Modifier.onSizeChanged { miniPlayerHeight = it.height }) {
                    MiniPlayer(nav)
                }
            }
        }
    }
}

/** Mini player: the loaded episode, a tap target into the player and a play/pause button. */
@Composable
fun MiniPlayer(nav: Nav) {
    val player = GalratorApp.player.loaded.collectAsState()
    val lib by GalratorApp.lib.state.collectAsState()
    // The function returns before drawing anything, even the hairline, when nothing is loaded or
    // the episode is missing from the library.
    val episode = player.value.episodeId?.let { lib.episodes[it] } ?: return
    val podcast = lib.podcasts.firstOrNull { it.id == episode.podcastId }
    // The episode's own artwork wins; the show's artwork is the fallback.
    val cover = episode.artworkUrl ?: podcast?.artworkUrl
    if (cover != null) {
        // Prefetches the cover artwork.
        LaunchedEffect(cover) { prefetchArtwork(cover) }
    }
    Hairline()
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable { nav.push(Screen.Playing) }
            .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(cover, Modifier.size(40.dp), 4.dp, 160)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // While playing, the label is the short show name, or empty if the show is not found;
            // while paused it reads "Paused".
            TextMMD(
                if (player.value.playing) podcast?.let { shortShowName(it.title) } ?: "" else "Paused",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
            TextMMD(
                episode.title,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // This box has its own clickable, so a tap here toggles playback instead of opening the
        // player.
        Box(
            Modifier.size(48.dp).semantics {
                // The spoken label names the action a tap will take, not the current state.
                contentDescription = if (player.value.playing) "Pause" else "Play"
            }.clickable(
                role = Role.Button,
                onClick = { GalratorApp.player.playPause() },
            ),
            contentAlignment = Alignment.Center,
        ) {
            PlayPauseIcon(player.value.playing, size = 24.dp)
        }
    }
}
