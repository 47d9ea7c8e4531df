/*
 * Shows the composable of one screen of the navigation stack. Each Screen value maps to the
 * screen composable of the ui package that draws it, with the screen's arguments.
 */
package app.galrator.android

import androidx.compose.runtime.Composable
import app.galrator.android.ui.AddScreen
import app.galrator.android.ui.AddToPlaylistScreen
import app.galrator.android.ui.EpisodeScreen
import app.galrator.android.ui.GeminiKeyScreen
import app.galrator.android.ui.GroqKeyScreen
import app.galrator.android.ui.HomeScreen
import app.galrator.android.ui.InstructionsScreen
import app.galrator.android.ui.PlayingScreen
import app.galrator.android.ui.PlaylistScreen
import app.galrator.android.ui.ReportScreen
import app.galrator.android.ui.ScanSetupScreen
import app.galrator.android.ui.SettingsAboutScreen
import app.galrator.android.ui.SettingsAiScreen
import app.galrator.android.ui.SettingsBackgroundScreen
import app.galrator.android.ui.SettingsCleanScreen
import app.galrator.android.ui.SettingsEditorScreen
import app.galrator.android.ui.SettingsFeedScreen
import app.galrator.android.ui.SettingsHiddenScreen
import app.galrator.android.ui.SettingsLookScreen
import app.galrator.android.ui.SettingsPickScreen
import app.galrator.android.ui.SettingsPlaybackScreen
import app.galrator.android.ui.SettingsScreen
import app.galrator.android.ui.SettingsSearchScreen
import app.galrator.android.ui.SettingsSnipsScreen
import app.galrator.android.ui.SettingsTabsScreen
import app.galrator.android.ui.SettingsTranscriptionScreen
import app.galrator.android.ui.ShowPreviewScreen
import app.galrator.android.ui.ShowScreen
import app.galrator.android.ui.ShowSettingsPartScreen
import app.galrator.android.ui.ShowSettingsScreen
import app.galrator.android.ui.SignInScreen
import app.galrator.android.ui.SnipEditScreen
import app.galrator.android.ui.SnipToolScreen
import app.galrator.android.ui.SpeakerNameScreen
import app.galrator.android.ui.WelcomeScreen

/**
 * Every branch passes nav on, so each screen composable gets the same Nav that holds the screen
 * stack.
 */
@Composable
internal fun ScreenSwitch(screen: Screen, nav: Nav) {
    // Kotlin requires a when statement over a sealed class to cover every subclass, so a new
    // Screen value fails to compile until it gets a branch here. Argument-free screens match by
    // equality with their single data object, while the rest use is-checks and unpack their
    // fields.
    when (screen) {
        // Home and Tab share HomeScreen: Home passes null for the page and Tab passes its page
        // number, so Tab(2) gives HomeScreen(nav, 2).
        Screen.Home -> HomeScreen(nav, null)
        is Screen.Tab -> HomeScreen(nav, screen.page)
        is Screen.Show -> ShowScreen(nav, screen.feedUrl)
        is Screen.ShowPreview -> ShowPreviewScreen(nav, screen.result)
        is Screen.PlaylistView -> PlaylistScreen(nav, screen.id)
        // Playing carries no arguments; Nav.openReader sets reopenPane to the transcript pane just
        // before opening this screen.
        Screen.Playing -> PlayingScreen(nav)
        is Screen.Episode -> EpisodeScreen(nav, screen.id)
        Screen.Welcome -> WelcomeScreen(nav)
        Screen.Add -> AddScreen(nav)
        is Screen.AddToPlaylist -> AddToPlaylistScreen(nav, screen.episodeIds)
        is Screen.SnipEdit -> SnipEditScreen(nav, screen.episodeId, screen.at, screen.title)
        is Screen.SnipTool -> SnipToolScreen(nav, screen.id)
        is Screen.SpeakerName -> SpeakerNameScreen(nav, screen.episodeId, screen.speaker)
        // Each settings page is a data object that gets only nav; SettingsPick, further down, is
        // the one settings screen carrying a value, its kind string.
        Screen.Settings -> SettingsScreen(nav)
        Screen.SettingsSearch -> SettingsSearchScreen(nav)
        Screen.SettingsPlayback -> SettingsPlaybackScreen(nav)
        Screen.SettingsBackground -> SettingsBackgroundScreen(nav)
        Screen.SettingsAi -> SettingsAiScreen(nav)
        Screen.SettingsEditor -> SettingsEditorScreen(nav)
        Screen.SettingsTranscription -> SettingsTranscriptionScreen(nav)
        Screen.SettingsClean -> SettingsCleanScreen(nav)
        Screen.SettingsFeed -> SettingsFeedScreen(nav)
        Screen.SettingsLook -> SettingsLookScreen(nav)
        is Screen.SettingsPick -> SettingsPickScreen(nav, screen.kind)
        Screen.SettingsSnips -> SettingsSnipsScreen(nav)
        Screen.SettingsTabs -> SettingsTabsScreen(nav)
        Screen.SettingsHidden -> SettingsHiddenScreen(nav)
        Screen.SettingsAbout -> SettingsAboutScreen(nav)
        Screen.Report -> ReportScreen(nav)
        Screen.SignIn -> SignInScreen(nav)
        Screen.GroqKey -> GroqKeyScreen(nav)
        Screen.GeminiKey -> GeminiKeyScreen(nav)
        // After this branch, the is-check on ShowSettingsPart sends Mode, Kinds, Keep and
        // Listening to one composable with the whole screen value, so that composable must tell
        // the four apart.
        Screen.ScanSetup -> ScanSetupScreen(nav)
        is Screen.Instructions -> InstructionsScreen(nav, screen.id)
        is Screen.ShowSettings -> ShowSettingsScreen(nav, screen.id)
        is Screen.ShowSettingsPart -> ShowSettingsPartScreen(nav, screen)
    }
}
