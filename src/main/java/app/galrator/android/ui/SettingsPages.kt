/*
 * The settings screen and its display, tabs, hidden tabs, clean-listening, feed, snips and about
 * pages, with what they share: the settings as a state, the page frame, the main page's summary
 * rows, the links by index (CommonNavLambda) and the settings screens'
 * fixed pieces (SettingsScreensSingletons). Every page reads the settings through a
 * state that follows each update, so a change shows at once wherever it is summed up.
 */
package app.galrator.android.ui

import android.app.Activity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.edit.ChatGPT
import app.galrator.android.edit.SnipExport
import app.galrator.android.edit.lookSettingsList
import app.galrator.android.edit.lookSettingsPage
import app.galrator.android.model.Problems
import app.galrator.android.model.Settings
import app.galrator.android.play.BackgroundPlay
import kotlinx.coroutines.flow.StateFlow

/** This flow's value as a state that follows every new value, for the parts that take a MutableState. */
@Composable
internal fun <T> StateFlow<T>.asMutableState(): MutableState<T> {
    val state = remember(this) { mutableStateOf(value) }
    LaunchedEffect(this) { collect { state.value = it } }
    return state
}

/** Whether background play is blocked, checked again each time the app comes back to the front. */
@Composable
internal fun backgroundBlocked(): MutableState<Boolean> {
    val activity = LocalContext.current as Activity
    val blocked = remember { mutableStateOf(BackgroundPlay.check(activity)) }
    val resumed by GalratorApp.resumed.collectAsState()
    LaunchedEffect(resumed) { blocked.value = BackgroundPlay.check(activity) }
    return blocked
}

/** One settings page: the header with its back slot over the page's rows. */
@Composable
internal fun SettingsPage(title: String, nav: Nav, content: PagedScope.() -> Unit) {
    Column(Modifier.fillMaxSize()) {
        Header(title, nav::back, "Back") {}
        PagedColumn(Modifier.weight(1f), content = content)
    }
}

/**
 * The settings: the search icon in the header, the main page (SettingsPageMainLambda), the AI and
 * snips rows, then the extras page (SettingsPageExtrasLambda) with the export of the shows.
 */
@Composable
internal fun SettingsScreen(nav: Nav) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = GalratorApp.settings.values.asMutableState()
    val session = ChatGPT.session.asMutableState()
    val blocked = backgroundBlocked()
    val data by GalratorApp.lib.state.collectAsState()
    val problems = remember { synchronized(Problems.lines) { Problems.lines.size } }
    // The shows are written to the file the user names (SettingsPageFileLambda 1).
    val export = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/x-opml"),
        SettingsPageFileLambda(scope, context, 1),
    )
    val ready = editorReady(settings.value, ChatGPT.planAllowed(session.value)) && settings.value.transcriptionReady
    Column(Modifier.fillMaxSize()) {
        Header("Settings", nav::back, "Back") { SettingsScreenLambda(0, nav)() }
        PagedColumn(Modifier.weight(1f)) {
            SettingsPageMainLambda(nav, settings, blocked, ready)(this)
            item { SettingsEditorLambda(nav, settings, session, 1)() }
            item { SettingsEditorLambda(nav, settings, session, 2)() }
            if (session.value == null) item { SettingsScreenLambda(3, nav)() }
            item { SettingsScreenLambda(4, nav)() }
            item { SettingsLink("About", null) { nav.push(Screen.SettingsAbout) } }
            SettingsPageExtrasLambda(data.podcasts.count { it.followed }, export, settings, problems, nav)(this)
        }
    }
}

/** Whether the AI editor the settings name can work: a Gemini key, or a ChatGPT plan that allows it. */
internal fun editorReady(values: Settings.Values, planAllowed: Boolean): Boolean =
    if (values.editor == "gemini") values.geminiKey.isNotBlank() else planAllowed

/** The feed orders Library.sortFeed knows, each with its label. */
internal val feedOrders = listOf(
    "newest" to "Newest first",
    "oldest" to "Oldest first",
    "lastPlayed" to "Recently played",
    "remaining" to "Least time left",
    "show" to "By show",
)

private fun orderText(sort: String) = feedOrders.firstOrNull { it.first == sort }?.second ?: feedOrders[0].second

private fun limitText(limit: Int) = if (limit < 0) "All new episodes" else "Up to $limit per show"

private fun refreshText(hours: Int) = if (hours == 1) "Every hour" else "Every $hours hours"

/** The looks of My Feed and New, then of Shows, each as key and label. */
private val feedLooks = listOf("art" to "List with artwork", "list" to "List")
private val showsLooks = listOf("art" to "Artwork", "list" to "List")

private fun lookText(looks: List<Pair<String, String>>, key: String) = looks.firstOrNull { it.first == key }?.second ?: looks[0].second

/**
 * The main page's links to a page of their own, each with that page's settings in brief:
 * 1 Display, 2 Clean listening, 3 (and any other) Feed.
 */
@Composable
internal fun HomeScreenNavItem(nav: Nav, settings: MutableState<Settings.Values>, index: Int) {
    val v = settings.value
    when (index) {
        1 -> SettingsLink(
            "Display",
            "My Feed: ${lookText(feedLooks, v.feedLook)} \u00b7 Shows: ${lookText(showsLooks, v.showsLook)}",
        ) { nav.push(Screen.SettingsLook) }
        2 -> SettingsLink("Clean listening", if (v.cleanListening) "On" else "Off") { nav.push(Screen.SettingsClean) }
        else -> SettingsLink(
            "Feed",
            listOf(orderText(v.feedSort), limitText(v.feedLimit), refreshText(v.refreshHours)).joinToString(" \u00b7 "),
        ) { nav.push(Screen.SettingsFeed) }
    }
}

/** A row that shows a state: 3 the time AI editing has saved (Values), 4 whether background play is blocked (Boolean). */
@Composable
internal fun HomeScreenStateItem(state: MutableState<*>, kind: Int) {
    when (kind) {
        3 -> ValueRow("Time saved", savedText((state.value as Settings.Values).timeSaved))
        else -> ValueRow("Background play", if (state.value as Boolean) "Blocked" else "On")
    }
}

/** Rounded whole minutes as "N min", or "H h M min" from an hour up. */
private fun savedText(seconds: Double): String = minutesText(Math.round(seconds / 60).toInt())

/** The export row of the extras page: the followed shows' count; a tap asks where to save them. */
@Composable
internal fun ExportShowsRow(shows: Int, launcher: ManagedActivityResultLauncher<*, *>) {
    @Suppress("UNCHECKED_CAST")
    val save = remember(launcher) { saveOpml(launcher as ManagedActivityResultLauncher<String, *>) }
    SettingsLink("Export shows", if (shows == 1) "1 show" else "$shows shows", save)
}

/** The row under the latest episodes saying how many explicit ones are hidden; it opens Clean listening. */
@Composable
internal fun ExplicitHiddenRow(count: Int, nav: Nav) {
    SettingsLink(
        if (count == 1) "1 explicit episode hidden" else "$count explicit episodes hidden",
        "Settings \u203a Clean listening",
    ) { nav.push(Screen.SettingsClean) }
}

/** The settings links that push a screen, by index. */
class CommonNavLambda(val index: Int, val nav: Nav) : () -> Unit {
    override fun invoke() {
        nav.push(
            when (index) {
                8 -> Screen.Report
                9 -> Screen.Welcome
                10 -> Screen.ScanSetup
                11 -> Screen.SettingsEditor
                17 -> Screen.SignIn
                26 -> Screen.SettingsSearch
                else -> Screen.SettingsPlayback
            },
        )
    }
}

/**
 * The settings screens' fixed pieces under the names the page builders use. The bodies are the
 * tree's own: FixedContent, SnipsScreenLambda, FixedPiece and ComposableSingletons.kt.
 */
@Suppress("ObjectPropertyName")
internal object SettingsScreensSingletons {
    /** The search icon of the settings header. */
    val searchIcon: @Composable () -> Unit = { FixedContent.magnifierGlyph() }

    // Background play: the step in battery settings, or on a Calralin the steps in Battery
    // optimization, first time (3 to 5) and again after a try that didn't take (6 to 8).
    val batteryUnrestrictedStep: @Composable () -> Unit = { FixedContent.batteryUnrestrictedStep() }
    val calralinOptimizeStep1: @Composable () -> Unit = { FixedContent.batteryOptimizationStep1() }
    val calralinOptimizeStep2: @Composable () -> Unit = { FixedContent.batteryOptimizationStep2() }
    val calralinOptimizeStep3: @Composable () -> Unit = { FixedPiece.batteryStep3() }
    val calralinRetryStep1: @Composable () -> Unit = { FixedPiece.batteryRetryTitleStep1() }
    val calralinRetryStep2: @Composable () -> Unit = { FixedPiece.batteryRetryStep2() }
    val calralinRetryStep3: @Composable () -> Unit = { FixedPiece.batteryRetryStep3() }

    // The extras page opens with a rule and ends with room under its last row.
    val extrasTopRule: @Composable () -> Unit = extrasTopHairline
    val extrasBottomSpacer: @Composable () -> Unit = { FixedPiece.spacer24() }

    // The Gemini key page: getting a free key, the steps and the small print, then the button
    // that removes a saved key.
    val geminiFreeKeyIntro: @Composable () -> Unit = { FixedContent.freeKeyHeading() }
    val geminiStudioKeyNote: @Composable () -> Unit = { FixedContent.freeKeyEnoughNote() }
    val geminiStepsLinkNote: @Composable () -> Unit = { FixedContent.setupGuideNote() }
    val geminiStep1: @Composable () -> Unit = { FixedContent.geminiStep1() }
    val geminiStep2: @Composable () -> Unit = { FixedContent.geminiStep2() }
    val geminiNoCardNote: @Composable () -> Unit = { FixedContent.noCardNeededNote() }
    val geminiStep3: @Composable () -> Unit = { FixedContent.geminiStep3() }
    val geminiMessageKeyTip: @Composable () -> Unit = { FixedContent.messageKeyTip() }
    val geminiStep4: @Composable () -> Unit = { FixedContent.geminiStep4() }
    val geminiDailyLimitNote: @Composable () -> Unit = { FixedContent.dailyLimitNote() }
    val geminiLimitWaitNote: @Composable () -> Unit = { FixedContent.limitResetNote() }
    val geminiDataUseNote: @Composable () -> Unit = { FixedContent.freeTierDataUseNote() }
    val geminiDataSentNote: @Composable () -> Unit = { FixedContent.onlyNeededSentNote() }
    val geminiRemoveKeyLabel: @Composable RowScope.() -> Unit = { SnipsScreenLambda.removeKeyLabel(this) }
    val geminiRemoveKeyButton: @Composable () -> Unit = { FixedPiece.removeGeminiKeyButton() }

    // The Groq key page, in the same order.
    val groqFreeKeyIntro: @Composable () -> Unit = { FixedPiece.groqFreeKeyIntro() }
    val groqNoCardNote: @Composable () -> Unit = { FixedPiece.groqNoCardNote() }
    val groqStepsLinkNote: @Composable () -> Unit = { FixedPiece.groqSetupLinkNote() }
    val groqStep1: @Composable () -> Unit = { FixedPiece.groqStep1() }
    val groqStep2: @Composable () -> Unit = { FixedPiece.groqStep2() }
    val groqStep3: @Composable () -> Unit = { FixedPiece.groqStep3() }
    val groqMessageKeyTip: @Composable () -> Unit = { FixedPiece.messageKeyToSelfNote() }
    val groqStep4: @Composable () -> Unit = { FixedPiece.groqStep4() }
    val groqDailyLimitNote: @Composable () -> Unit = { FixedPiece.groqDailyLimitNote() }
    val groqLimitWaitNote: @Composable () -> Unit = { FixedPiece.groqLimitWaitNote() }
    val groqRemoveKeyLabel: @Composable RowScope.() -> Unit = { SnipsScreenLambda.removeKeyLabel(this) }
    val groqRemoveKeyButton: @Composable () -> Unit = { FixedPiece.removeGroqKeyButton() }
}

/** Display: the tabs and the looks of the lists (lookSettingsPage), with how many tabs are off. */
@Composable
internal fun SettingsLookScreen(nav: Nav) {
    val settings = GalratorApp.settings.values.asMutableState()
    val v = settings.value
    val off = Settings.TAB_NAMES.indices.count { !v.tabOn(it) }
    SettingsPage("Display", nav, lookSettingsPage(settings, nav, off))
}

/** The top of the display page: the tabs shown, in their order, and the [index] tabs switched off. */
@Composable
internal fun SettingsLookHeader(state: MutableState<*>, nav: Nav, index: Int) {
    val v = state.value as Settings.Values
    Column {
        SettingsLink("Tabs", v.tabOrder.filter { v.tabOn(it) }.joinToString(", ") { Settings.TAB_NAMES[it] }) {
            nav.push(Screen.SettingsTabs)
        }
        SettingsLink("Hidden tabs", if (index == 0) "None" else if (index == 1) "1 tab" else "$index tabs") {
            nav.push(Screen.SettingsHidden)
        }
    }
}

/** One look choice of the display page: 4 for My Feed and New (FeedLookChoice), 5 for Shows (ShowsLookChoice). */
internal class LayoutChoice(private val state: MutableState<*>, private val kind: Int) {
    @Composable
    operator fun invoke(choice: Pair<String, String>) {
        @Suppress("UNCHECKED_CAST")
        val settings = state as MutableState<Settings.Values>
        if (kind == 4) FeedLookChoice(choice, settings) else ShowsLookChoice(choice, settings)
    }
}

/** A titled section of choice rows, one item per option; the first one carries the title. */
internal fun PagedScope.choices(title: String, options: List<Pair<String, String>>, row: () -> LayoutChoice) {
    val choice = row()
    options.forEachIndexed { i, option ->
        item { ChoiceSectionContent(i, { o: Pair<String, String> -> choice(o) }, option, title)() }
    }
}

/** Tabs: each tab in its order (lookSettingsList), to switch on or off and move. */
@Composable
internal fun SettingsTabsScreen(nav: Nav) {
    val settings = GalratorApp.settings.values.asMutableState()
    val order = ArrayList(settings.value.tabOrder)
    SettingsPage("Tabs", nav) {
        for (i in order.indices) lookSettingsList(order, i, settings)(this)
    }
}

/**
 * The tab at [index] of the order [items]: its switch (SettingsTabsCopyLambda) and the arrows that
 * move it one place up or down.
 */
@Composable
internal fun SettingsLookItems(items: ArrayList<*>, index: Int, state: MutableState<*>) {
    val v = state.value as Settings.Values
    val tab = items[index] as Int
    val name = Settings.TAB_NAMES[tab]
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            SwitchRow(name, checked = v.tabOn(tab)) { on -> GalratorApp.settings.update(SettingsTabsCopyLambda(tab, !on)) }
        }
        PressIcon("Move $name up", { moveTab(tab, -1) }) { FixedContent.upTriangle() }
        PressIcon("Move $name down", { moveTab(tab, 1) }) { FixedContent.downTriangle() }
    }
    RowDivider()
}

/** Moves [tab] one place along the tab order; at either end it stays. */
private fun moveTab(tab: Int, step: Int) {
    GalratorApp.settings.update {
        val order = it.tabOrder.toMutableList()
        val from = order.indexOf(tab)
        if (from + step !in order.indices) it
        else it.copy(tabOrder = order.apply { removeAt(from); add(from + step, tab) })
    }
}

/** Hidden tabs: the tabs switched off, each still open from here. */
@Composable
internal fun SettingsHiddenScreen(nav: Nav) {
    val settings = GalratorApp.settings.values.asMutableState()
    val v = settings.value
    val hidden = v.tabOrder.filter { !v.tabOn(it) }
    SettingsPage("Hidden tabs", nav) {
        if (hidden.isEmpty()) item { FixedContent.noHiddenTabsNote() }
        items(hidden) { tab -> SettingsLink(Settings.TAB_NAMES[tab], null) { nav.push(Screen.Tab(tab)) } }
    }
}

/** Stores a change to the listening defaults, then lets the playing episode take it up. */
private fun updateClean(block: (Settings.Values) -> Settings.Values) {
    GalratorApp.settings.update(block)
    GalratorApp.player.ui.value.episodeId?.let { GalratorApp.player.refreshSkips(it) }
}

/** Clean listening: the defaults of shows that set none, the content notice and its autoplay. */
@Composable
internal fun SettingsCleanScreen(nav: Nav) {
    val settings = GalratorApp.settings.values.asMutableState()
    SettingsPage("Clean listening", nav) {
        item {
            SwitchRow("Clean listening", "Mutes swearing in shows that don't set their own", settings.value.cleanListening) { on ->
                updateClean { it.copy(cleanListening = on) }
            }
            RowDivider()
        }
        item {
            SwitchRow("Mute God's name", "When clean listening is on", settings.value.muteGodsName) { on ->
                updateClean { it.copy(muteGodsName = on) }
            }
            RowDivider()
        }
        item {
            SwitchRow("Skip sexual content", "When clean listening is on", settings.value.skipSexual) { on ->
                updateClean { it.copy(skipSexual = on) }
            }
            RowDivider()
        }
        item {
            SwitchRow("Content notice", "Before a new episode with swearing or sexual content", settings.value.contentNotice) { on ->
                GalratorApp.settings.update { it.copy(contentNotice = on) }
            }
            RowDivider()
        }
        item {
            SwitchRow("Play after the notice", "After 5 seconds", settings.value.noticeAutoplay, settings.value.contentNotice) { on ->
                GalratorApp.settings.update { it.copy(noticeAutoplay = on) }
            }
            RowDivider()
        }
        item {
            SwitchRow("Hide explicit episodes", "Of shows that hide them", settings.value.hideExplicit) { on ->
                GalratorApp.settings.update { it.copy(hideExplicit = on) }
            }
            RowDivider()
        }
    }
}

/** Feed: the order, how many new episodes each show brings and how often they are looked for. */
@Composable
internal fun SettingsFeedScreen(nav: Nav) {
    val settings = GalratorApp.settings.values.asMutableState()
    SettingsPage("Feed", nav) {
        item { SettingsLink("Order", orderText(settings.value.feedSort)) { nav.push(Screen.SettingsPick("order")) } }
        item { SettingsLink("Episodes per show", limitText(settings.value.feedLimit)) { nav.push(Screen.SettingsPick("limit")) } }
        item {
            SettingsLink("Check for new episodes", refreshText(settings.value.refreshHours)) {
                nav.push(Screen.SettingsPick("refresh"))
            }
        }
        item {
            SwitchRow("Group by show", null, settings.value.groupFeed) { on -> GalratorApp.settings.update { it.copy(groupFeed = on) } }
            RowDivider()
        }
        item {
            SwitchRow("Wi-Fi only", "Downloads wait for Wi-Fi", settings.value.wifiOnly) { on ->
                GalratorApp.settings.update { it.copy(wifiOnly = on) }
            }
            RowDivider()
        }
    }
}

/** Snips: each tool with its connection, opening its own page, and whether new snips go out. */
@Composable
internal fun SettingsSnipsScreen(nav: Nav) {
    val settings = GalratorApp.settings.values.asMutableState()
    SettingsPage("Snips", nav) {
        for (tool in SnipExport.Tool.entries) {
            item {
                // The detail is read with the settings, so it changes as a tool connects.
                settings.value
                SettingsLink(tool.label, SnipExport.detail(tool) ?: "Not connected") { PairAction(15, nav, tool)() }
            }
        }
        item {
            SwitchRow("Send new snips", "To every connected tool", settings.value.snipAutoSend) { on ->
                GalratorApp.settings.update { it.copy(snipAutoSend = on) }
            }
            RowDivider()
        }
        item { FixedContent.saveSnipHint() }
    }
}

/** About: the version and the credits. */
@Composable
internal fun SettingsAboutScreen(nav: Nav) {
    SettingsPage("About", nav) {
        item { FixedContent.versionRow() }
        item { FixedContent.creditsSection() }
    }
}

/** The installed version's name, as the package manager has it. */
internal fun appVersion(): String =
    GalratorApp.app.packageManager.getPackageInfo(GalratorApp.app.packageName, 0).versionName ?: ""

/** The work the app is built on: its type and its libraries, under their licences. */
@Composable
fun Credits() {
    Column {
        SectionTitle("Credits")
        Note("Lato type by \u0141ukasz Dziedzic, under the SIL Open Font License 1.1.")
        Note("AndroidX, Jetpack Compose, Media3, CameraX, Kotlin and kotlinx libraries and ZXing, under the Apache License 2.0.")
    }
}
