/*
 * The sheets of the Playing screen and their parts. SheetFrame lays a sheet over the screen under
 * a rule, with a close mark; SheetFrameContent picks the sheet. AudioSheet sets the show's speed,
 * skipping silence and shows the headphones in use; SleepSheet sets the sleep timer the player
 * keeps in its ui state; MoreSheet leads on to the episode, its show and the transcript; the
 * notice sheet tells what a content notice found and counts down to playing (noticeCountdown).
 * ModelPicker lists the chat models to choose from.
 */
package app.galrator.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import app.galrator.android.Actions
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.applySpeed
import app.galrator.android.model.Analysis
import app.galrator.android.model.Episode
import app.galrator.android.model.Podcast
import app.galrator.android.model.Profanity
import app.galrator.android.play.Headphones
import app.galrator.android.play.NoticeGate
import app.galrator.android.play.PlayerHub
import app.galrator.android.setSkipSilence
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.button.OutlinedButtonMMD
import com.calralin.mmd.components.text.TextMMD

/**
 * A sheet over the whole screen: the screen behind is dimmed and closes the sheet when tapped;
 * the sheet sits at the bottom under a rule, with a close mark over its [content].
 */
@Composable
fun SheetFrame(onClose: () -> Any?, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f))
                .clickable(remember { MutableInteractionSource() }, null) { onClose() },
        )
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.White)
                // Taps on the sheet stay on the sheet.
                .clickable(remember { MutableInteractionSource() }, null) {}
                .verticalScroll(rememberScrollState()).padding(bottom = Space.Sheet),
        ) {
            SheetDivider()
            Row(Modifier.fillMaxWidth().padding(end = Space.GutterEnd), horizontalArrangement = Arrangement.End) {
                PressIcon("Close", { onClose() }) { CloseX() }
            }
            content()
        }
    }
}

/** The rule along the top of a sheet. */
@Composable
fun SheetDivider() {
    Box(Modifier.fillMaxWidth().height(Space.SheetRule).background(Color.Black))
}

/** A setting switched on or off inside a sheet. */
@Composable
fun SheetSwitch(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    SwitchRow(title, subtitle, checked, onCheckedChange = onChange)
}

/** Speed for [podcast], skipping silence, and the headphones the audio goes to. */
@Composable
fun AudioSheet(ui: PlayerHub.Ui, episode: Episode, podcast: Podcast) {
    val hub = GalratorApp.player
    val values by GalratorApp.settings.values.collectAsState()
    // The speed is the show's own from now on, kept in its rules, as play() takes it up.
    val setSpeed = { speed: Float ->
        val s = Math.round(speed.coerceIn(0.5f, 3f) * 10) / 10f
        hub.player.setPlaybackSpeed(s)
        hub.refresh()
        GalratorApp.lib.updateRules(podcast.id) { s.applySpeed(it) }
    }
    SectionTitle(podcast.title)
    StepRow("Speed", speedText(ui.speed), { setSpeed(ui.speed - 0.1f) }, { setSpeed(ui.speed + 0.1f) })
    SheetSwitch("Skip silence", "Shortens the pauses.", values.smartSpeed) { hub.setSkipSilence(it) }
    HeadphonesRow()
}

/** The headphones playback goes to; a tap opens their Bluetooth page, asking for access first. */
@Composable
fun HeadphonesRow() {
    val context = LocalContext.current
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // With access the real address can be read now.
        if (granted) Headphones.state(context)?.let { Headphones.open(context, it.address) }
    }
    val state = remember(context) { Headphones.state(context) } ?: return
    val go = remember(context, state, ask) { HeadphonesRowLambda(context, state, ask) }
    SettingsLink("Headphones", state.name) { go() }
}

/** The sleep timer: off, a number of minutes, or the end of the episode. */
@Composable
fun SleepSheet(ui: PlayerHub.Ui, onClose: () -> Any?) {
    val set = { minutes: Int?, endOfEpisode: Boolean ->
        sleep(GalratorApp.player, minutes, endOfEpisode)
        onClose()
    }
    val running = ui.sleepAt != null
    SectionTitle("Sleep timer")
    if (running) ValueRow("Time left", sleepText(ui))
    ChoiceRow("Off", selected = !running && !ui.sleepEndOfEpisode) { set(null, false) }
    for (minutes in listOf(5, 15, 30, 45, 60)) {
        ChoiceRow("$minutes min", selected = false) { set(minutes, false) }
    }
    ChoiceRow("End of episode", selected = ui.sleepEndOfEpisode) { set(null, true) }
}

/**
 * Sets the hub's sleep timer to [minutes] from now (none when null) or to the end of the episode.
 * While paused the time left stays frozen, as PlayerHubListener keeps it, until playback resumes.
 * A fade already running is called off.
 */
private fun sleep(hub: PlayerHub, minutes: Int?, endOfEpisode: Boolean) {
    hub.fade?.cancel()
    hub.sleepGain = 1f
    hub.applyMute(hub.player.currentPosition / 1000.0)
    val ms = minutes?.let { it * 60_000L }
    val paused = !hub.player.isPlaying
    hub.sleepLeftWhilePaused = if (paused) ms else null
    hub.ui.value = hub.ui.value.copy(
        sleepAt = ms?.let { System.currentTimeMillis() + it },
        sleepPausedLeftMs = if (paused) ms else null,
        sleepEndOfEpisode = endOfEpisode,
    )
}

/**
 * Leads on from the playing episode: the transcript ([onPane], with the count of scripture
 * [passages]), the episode's page, its show, a playlist, clean listening, and stopping.
 */
@Composable
fun MoreSheet(e: Episode, nav: Nav, passages: Int, onPane: () -> Unit, onClose: () -> Unit) {
    val go = { screen: Screen ->
        onClose()
        nav.push(screen)
    }
    SettingsLink("Transcript", if (passages > 0) "$passages scripture passages" else null) {
        onPane()
        onClose()
    }
    RowDivider()
    ActionRow("Episode details") { go(Screen.Episode(e.id)) }
    RowDivider()
    val podcast = GalratorApp.lib.podcast(e.podcastId)
    if (podcast != null) {
        ActionRow("Go to show") { go(Screen.Show(podcast.feedUrl)) }
        RowDivider()
    }
    ActionRow("Add to playlist") { go(Screen.AddToPlaylist(listOf(e.id))) }
    RowDivider()
    SheetSwitch("Clean listening", "Mutes swearing in this episode.", Actions.isClean(e)) {
        Actions.setCleanListening(e.id, it)
    }
    RowDivider()
    Row(
        Modifier.fillMaxWidth().clickable {
            onClose()
            GalratorApp.player.stop()
        }.padding(horizontal = Space.Margin, vertical = Space.RowPad),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StopIcon()
        Spacer(Modifier.width(12.dp))
        TextMMD("Stop", style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * What the content notice of [e] is about, as far as its [analysis] tells: the swearing, God's
 * name and sexual content found. The controls play it or cancel.
 */
@Composable
fun NoticeSheet(e: Episode, analysis: Analysis?, ticket: NoticeGate.Ticket, onClose: () -> Any?) {
    val tally = remember(analysis) { analysis?.let { Profanity.tallyOf(it.transcript) } }
    val swears = tally?.swearing?.sumOf { it.second } ?: 0
    val vain = tally?.godsName ?: 0
    val sexual = analysis?.sexual?.size ?: 0
    SectionTitle("Content notice")
    Note(e.title)
    if (swears > 0) Note("Swearing: $swears ${if (swears == 1) "word" else "words"}.")
    if (vain > 0) Note("God's name: $vain ${if (vain == 1) "time" else "times"}.")
    if (sexual > 0) Note("Sexual content: $sexual ${if (sexual == 1) "passage" else "passages"}.")
    if (swears > 0 && Actions.isClean(e)) Note("Clean listening mutes the swearing.")
    NoticeControls(ticket, onClose)
}

/**
 * Play and Cancel for a notice. While the screen is resumed the notice counts down 5 s and, with
 * the notice autoplay setting, plays by itself; Cancel drops it and leaves the episode paused.
 */
@Composable
fun NoticeControls(ticket: NoticeGate.Ticket, onClose: () -> Any?) {
    val auto = GalratorApp.settings.v.noticeAutoplay
    val lifecycle = LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    val resumed = remember { derivedStateOf { lifecycle.value.isAtLeast(Lifecycle.State.RESUMED) } }
    val seconds = remember(ticket) { mutableIntStateOf(5) }
    LaunchedEffect(ticket, resumed.value) { noticeCountdown(ticket, auto, resumed, seconds) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Once played the notice goes, and with it its sheet.
        ButtonMMD({ Actions.playNotice(ticket.id, true) }, Modifier.weight(1f)) {
            TextMMD(if (auto && seconds.intValue > 0) "Play in ${seconds.intValue}" else "Play", color = Color.White)
        }
        OutlinedButtonMMD({ PairAction(9, ticket, onClose)() }, Modifier.weight(1f)) {
            TextMMD("Cancel")
        }
    }
}

/** The chat models of [options] (slug and name) to choose one from; [selected] is a slug. */
@Composable
fun ModelPicker(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        for ((slug, name) in options) {
            ChoiceRow(name, selected = slug == selected) { onPick(slug) }
        }
    }
}
