/*
 * The screens of the app, one value each, with the arguments a screen needs to show itself. The
 * navigation stack (Nav) holds these; ScreenSwitch maps each to its composable. Screens without
 * arguments are objects, so equality and the saved-state key (toString) are stable.
 */
package app.galrator.android

import app.galrator.android.feeds.SearchResult

sealed class Screen {
    data object Home : Screen()
    /** Home opened on one page of its tabs. */
    data class Tab(val page: Int) : Screen()
    data class Show(val feedUrl: String) : Screen()
    data class ShowPreview(val result: SearchResult) : Screen()
    data class PlaylistView(val id: String) : Screen()
    data object Playing : Screen()
    data class Episode(val id: String) : Screen()
    data object Welcome : Screen()
    data object Add : Screen()
    data class AddToPlaylist(val episodeIds: List<String>) : Screen()
    data class SnipEdit(val episodeId: String, val at: Double, val title: String) : Screen()
    data class SnipTool(val id: String) : Screen()
    data class SpeakerName(val episodeId: String, val speaker: Int) : Screen()
    data object Settings : Screen()
    data object SettingsSearch : Screen()
    data object SettingsPlayback : Screen()
    data object SettingsBackground : Screen()
    data object SettingsAi : Screen()
    data object SettingsEditor : Screen()
    data object SettingsTranscription : Screen()
    data object SettingsClean : Screen()
    data object SettingsFeed : Screen()
    data object SettingsLook : Screen()
    data class SettingsPick(val kind: String) : Screen()
    data object SettingsSnips : Screen()
    data object SettingsTabs : Screen()
    data object SettingsHidden : Screen()
    data object SettingsAbout : Screen()
    data object Report : Screen()
    data object SignIn : Screen()
    data object GroqKey : Screen()
    data object GeminiKey : Screen()
    data object ScanSetup : Screen()
    data class Instructions(val id: String) : Screen()
    data class ShowSettings(val id: String) : Screen()
    /** The part pages of a show's settings. */
    sealed class ShowSettingsPart(open val id: String) : Screen()
    data class Mode(override val id: String) : ShowSettingsPart(id)
    data class Kinds(override val id: String) : ShowSettingsPart(id)
    data class Keep(override val id: String) : ShowSettingsPart(id)
    data class Listening(override val id: String) : ShowSettingsPart(id)
}
