/*
 * The playback pages: playback itself, the pick page that lists the presets of one setting
 * (SettingsPageSelectLambda, by kind) with the rows and clicks it is built from, and the
 * background play page with its steps and the battery-settings button.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.scheduleRefresh
import app.galrator.android.model.Settings
import app.galrator.android.setSkipSilence

/** Playback: speed and skip lengths (each on a pick page), smart speed, what plays next, background play. */
@Composable
internal fun SettingsPlaybackScreen(nav: Nav) {
    val settings = GalratorApp.settings.values.asMutableState()
    val blocked = backgroundBlocked()
    SettingsPage("Playback", nav) {
        item { SettingsLink("Speed", speedText(settings.value.speed)) { nav.push(Screen.SettingsPick("speed")) } }
        item { SettingsLink("Skip back", "${settings.value.skipBack} seconds") { nav.push(Screen.SettingsPick("back")) } }
        item { SettingsLink("Skip forward", "${settings.value.skipForward} seconds") { nav.push(Screen.SettingsPick("forward")) } }
        item {
            SwitchRow("Smart speed", "Shortens silences", settings.value.smartSpeed) { on -> GalratorApp.player.setSkipSilence(on) }
            RowDivider()
        }
        item {
            SwitchRow("Continuous playback", "Plays the next episode of My Feed", settings.value.continuousPlayback) { on ->
                GalratorApp.settings.update { it.copy(continuousPlayback = on) }
            }
            RowDivider()
        }
        item { SettingsLink("Background play", if (blocked.value) "Blocked" else "On") { nav.push(Screen.SettingsBackground) } }
    }
}

/**
 * The pick page of one setting: [kind] "speed", "back", "forward", "order", "limit", "refresh" or
 * "newShows" lists SettingsPageSelectLambda 0 to 6; picking one stores it and goes back.
 */
@Composable
internal fun SettingsPickScreen(nav: Nav, kind: String) {
    val settings = GalratorApp.settings.values.asMutableState()
    val (title, id) = when (kind) {
        "speed" -> "Speed" to 0
        "back" -> "Skip back" to 1
        "forward" -> "Skip forward" to 2
        "order" -> "Feed order" to 3
        "limit" -> "Episodes per show" to 4
        "refresh" -> "Check for new episodes" to 5
        else -> "New shows" to 6
    }
    SettingsPage(title, nav, SettingsPageSelectLambda(settings, nav::back, id))
}

/** One speed preset; picking it sets the speed, also for the episode playing if its show has none of its own. */
@Composable
internal fun SettingsPickSpeedItem(speed: Float, back: () -> Unit, settings: MutableState<Settings.Values>) {
    ChoiceRow(speedText(speed), settings.value.speed == speed, onClick = remember(speed, back) {
        {
            GalratorApp.settings.update { it.copy(speed = speed) }
            val hub = GalratorApp.player
            val playing = hub.ui.value.episodeId?.let { GalratorApp.lib.episode(it) }
            if (playing != null && GalratorApp.lib.podcast(playing.podcastId)?.rules?.speed == null) {
                hub.player.setPlaybackSpeed(speed)
            }
            back()
        }
    })
}

/**
 * The click of a number preset (SettingsPickLambda): stores [value] as 0 skip back, 1 skip forward,
 * 2 feed limit or 3 refresh hours, then goes back. New refresh hours reschedule the refresh.
 */
internal class SettingsPickClick(private val value: Int, private val kind: Int, private val back: () -> Unit) : () -> Unit {
    override fun invoke() {
        GalratorApp.settings.update {
            when (kind) {
                0 -> it.copy(skipBack = value)
                1 -> it.copy(skipForward = value)
                2 -> it.copy(feedLimit = value)
                else -> it.copy(refreshHours = value)
            }
        }
        if (kind == 3) scheduleRefresh(GalratorApp.app)
        back()
    }
}

/** One mode for new shows; picking it stores it as the new-show mode (defaultModeAction) and goes back. */
@Composable
internal fun SnipRowItem(mode: String, back: () -> Unit, settings: MutableState<Settings.Values>) {
    ChoiceRow(modeName(mode), settings.value.newShowMode == mode, onClick = remember(mode, back) {
        { defaultModeAction(mode)(); back() }
    })
}

/**
 * Background play: whether it is blocked, and while it is, the steps and the battery-settings
 * button (SettingsPageCalralinLambda). Once the user has been away and it is still blocked, a
 * Calralin gets the steps that switch optimization off and on again.
 */
@Composable
internal fun SettingsBackgroundScreen(nav: Nav) {
    val context = LocalContext.current
    val blocked = backgroundBlocked()
    val resumed by GalratorApp.resumed.collectAsState()
    val away = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(resumed) { if (!resumed) away.value = true }
    SettingsPage("Background play", nav, SettingsPageCalralinLambda(away.value && blocked.value, blocked, context))
}
