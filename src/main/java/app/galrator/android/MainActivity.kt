/*
 * Hosts the whole app in one activity whose Compose content renders the top of a navigation stack,
 * and gates every lifecycle callback on whether a data move is pending. While a move is pending,
 * onCreate shows only the move screen and the other callbacks return early. onResume recreates the
 * activity when a move becomes pending after the normal setup ran. Otherwise onCreate restores the
 * last playback, may push the welcome screen, and routes the launching intent into the stack, as
 * later intents also are. Start/stop and resume/pause toggle the shared foreground and resumed
 * flags, and onStop flushes held actions before saving the library.
 *
 * Composes the app's navigation root and its mini player. App shows the top screen of the stack
 * through ScreenSwitch, keeping saved state per screen key, and hands every screen a touch slop
 * widened to TAP_DRIFT. From the top screen, the keyboard and the player's loaded episode, it
 * decides whether the mini player shows and whether the feedback bar floats over the screen or
 * sits below it. MiniPlayer reads the loaded episode from the player and the library state, and
 * draws nothing when that episode is not in the library. Both write their measured pixel heights
 * into feedbackBarHeight and miniPlayerHeight.
 */
package app.galrator.android

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.runtime.mutableStateListOf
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
import androidx.core.view.OneShotPreDrawListener

import app.galrator.android.model.LibraryData
import app.galrator.android.play.BackgroundPlay
import app.galrator.android.play.PlaybackService
import app.galrator.android.ui.Feedback
import app.galrator.android.ui.MoveScreen
import app.galrator.android.edit.WorkService
import app.galrator.android.ui.Hairline
import app.galrator.android.ui.Picking
import app.galrator.android.ui.PlayPauseIcon
import app.galrator.android.ui.shortShowName
import com.calralin.mmd.ThemeMMD
import com.calralin.mmd.components.text.TextMMD

/**
 * One Activity, stack-based navigation: lifecycle (create/resume/stop), volume keys and
 * intent routing.
 */
class MainActivity : ComponentActivity() {
    /** Set once the move screen is shown instead of the app. */
    var showingMove = false

    /** Navigation stack; the last entry is on screen. */
    val stack = mutableStateListOf<Screen>(Screen.Home)

    /**
     * ready is read fresh from Move.state on every access, so it can change between callbacks;
     * that is why each lifecycle method checks it again.
     */
    companion object {
        /** True once no data move is pending. */
        val ready: Boolean
            get() = Move.state == Move.State.NONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Startup.mark("activity")
        // A pending move shows its own screen and skips the rest of the setup.
        if (!ready) {
            // The flag lets onResume tell the move screen apart from a normal start that a move
            // later interrupted, so it recreates only once.
            showingMove = true
            setContent { ThemeMMD { MoveScreen(this) } }
            return
        }
        // On API 33 and later posting notifications needs a runtime permission; the launcher is
        // registered here in onCreate, before the activity is started, as the Activity Result API
        // requires.
        if (Build.VERSION.SDK_INT >= 33) ActivityResultContracts
            .RequestPermission()
            .let { p ->
                registerForActivityResult(p) { }
            }.launch(
            Manifest.permission.POST_NOTIFICATIONS,
        ) // result ignored
        volumeControlStream = AudioManager.STREAM_MUSIC
        GalratorApp.app
            .player
            .restoreLast()
        Startup.mark("restore")
        val s = GalratorApp.app.settings
        // The flag is written before the library check, so the welcome screen can appear only on
        // the first launch, and only when no podcasts are followed yet.
        if (!s.p.getBoolean("welcomed", false)) {
            s.p.edit().putBoolean("welcomed", true).apply()
            if ((GalratorApp.app.lib.state.value as LibraryData).podcasts
                    .isEmpty()
            ) {
                // Welcome sits on top of Home, so leaving it returns to Home.
                stack += Screen.Welcome
            }
        }

        // The intent is routed before setContent, so a linked screen is already on the stack when
        // the first frame is composed.
        openFromIntent(intent)
        setContent { ThemeMMD { App(stack) } }
        // The callback runs once, just before the first draw of the decor view, which tells the
        // system that startup is complete.
        OneShotPreDrawListener.add(window.decorView) { reportFullyDrawn() }
    }

    /** Hardware volume keys always adjust the media stream and show the system volume UI. */
    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?,
    ): Boolean =
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN,
            -> {
                getSystemService(AudioManager::class.java)?.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        AudioManager.ADJUST_RAISE
                    } else {
                        AudioManager.ADJUST_LOWER
                    },
                    AudioManager.FLAG_SHOW_UI,
                )
                // Returning true consumes the key, so the default handling does not also change
                // the volume.
                true
            }

            else -> {
                super.onKeyDown(keyCode, event)
            }
        }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // While a move is pending, new intents are dropped rather than kept for later.
        if (ready)
            openFromIntent(intent)
    }

    override fun onPause() {
        if (ready) {
            GalratorApp.resumed.value = false
            Actions.cancelNotice(null)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (!ready) {
            if (!showingMove) recreate()
            return
        }
        GalratorApp.resumed.value = true
        // Returning from the system settings: re-check and confirm with a message.
        val bgOff = BackgroundPlay.check(this)
        if (BackgroundPlay.sentToSettings) {
            BackgroundPlay.sentToSettings = false
            Feedback
                .show(if (bgOff) "Still blocked." else "Background play on.")
        }
        // While playing, refresh the running service's notification, or start the service.
        val player = GalratorApp.app.player
        if (player.player.isPlaying) {
            PlaybackService.running.let { service ->
                if (service != null) {
                    // A running service is refreshed only when its session player is also playing;
                    // otherwise it is left as it is.
                    if (PlaybackService.session.player.isPlaying) service.onUpdateNotification(
                        PlaybackService.session,
                        true,
                    )
                } else {
                    player.startService()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        if (!ready) return
        GalratorApp.foreground.value = true
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(2)
        getSharedPreferences("ready", 0)
            .edit()
            .remove("batch")
            .apply()
        WorkService.kick(this)
    }

    override fun onStop() {
        super.onStop()
        if (!ready) return
        GalratorApp.foreground.value = false
        Feedback.onMain { Actions.cancelNotice(null) }
        // Run the held pending actions now, then save the library.
        val held = Actions.pending.values
            .toList()
        Actions.pending
            .clear()
        held.forEach { it() }
        GalratorApp.app.lib
            .saveNow()
    }

    // galrator://follow links open the show, "open=backgroundPlay" opens the background play
    // settings, "episodeId" opens that episode. Each is consumed so it is handled only once.
    fun openFromIntent(intent: Intent?) {
        val data = intent?.data
        if (data != null && data.scheme == "galrator" && data.host == "follow") {
            data.getQueryParameter("url")?.trim()?.let { url ->
                if (url.startsWith("https://") || url.startsWith("http://")) {
                    Actions.openFollowLink(url) { stack.add(it) }
                }
            }
            intent.data = null
            return
        }
        val open = intent?.getStringExtra("open")
        if (intent != null && open == "backgroundPlay") {
            intent.removeExtra("open")
            // Pushed only when not already on top, so repeated taps do not stack duplicates.
            if (stack.last() != Screen.SettingsBackground) stack.add(Screen.SettingsBackground)
            return
        }
        intent?.getStringExtra("episodeId")?.let { id ->
            intent.removeExtra("episodeId")
            // An unknown episode id leaves the stack unchanged; the extra is already removed, so
            // it is not tried again.
            if (GalratorApp.app.lib.episode(id) == null) return
            stack += Screen.Episode(id)
        }
    }
}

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
