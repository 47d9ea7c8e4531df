/*
 * Hosts the whole app in one activity whose Compose content renders the top of a navigation stack,
 * and gates every lifecycle callback on whether a data move is pending. While a move is pending,
 * onCreate shows only the move screen and the other callbacks return early. onResume recreates the
 * activity when a move becomes pending after the normal setup ran. Otherwise onCreate restores the
 * last playback, may push the welcome screen, and routes the launching intent into the stack, as
 * later intents also are. Start/stop and resume/pause toggle the shared foreground and resumed
 * flags, and onStop flushes held actions before saving the library.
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
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateListOf
import androidx.core.view.OneShotPreDrawListener

import app.galrator.android.model.LibraryData
import app.galrator.android.play.BackgroundPlay
import app.galrator.android.play.PlaybackService
import app.galrator.android.ui.Feedback
import app.galrator.android.ui.MoveScreen
import app.galrator.android.edit.WorkService
import com.calralin.mmd.ThemeMMD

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
