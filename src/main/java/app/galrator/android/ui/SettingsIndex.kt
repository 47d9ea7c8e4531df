/*
 * Holds the Entry record, which describes one searchable settings place and the screen it opens,
 * and the list of every such place.
 */
package app.galrator.android.ui

import app.galrator.android.Screen

/**
 * Searchable places in settings.
 */
class SettingsIndex {

    data class Entry(
        val title: String,
        val where: String,
        val screen: Screen,
        val words: String,
    )

    companion object {
        /** Every place in settings, in the order of the pages, with words people may search for. */
        val all = listOf(
            Entry("Scan setup QR", "Settings", Screen.ScanSetup, "code camera keys groq gemini setup"),
            Entry("Playback", "Settings", Screen.SettingsPlayback, "play listen"),
            Entry("Speed", "Settings \u203a Playback", Screen.SettingsPick("speed"), "faster slower rate"),
            Entry("Skip back", "Settings \u203a Playback", Screen.SettingsPick("back"), "rewind seconds jump"),
            Entry("Skip forward", "Settings \u203a Playback", Screen.SettingsPick("forward"), "ahead seconds jump"),
            Entry("Smart speed", "Settings \u203a Playback", Screen.SettingsPlayback, "silence shorten"),
            Entry("Continuous playback", "Settings \u203a Playback", Screen.SettingsPlayback, "next episode autoplay"),
            Entry("Background play", "Settings \u203a Playback", Screen.SettingsBackground, "battery optimization unrestricted stops"),
            Entry("Display", "Settings", Screen.SettingsLook, "look layout artwork list"),
            Entry("Tabs", "Settings \u203a Display", Screen.SettingsTabs, "my feed shows downloads playlists snips new order hide"),
            Entry("Hidden tabs", "Settings \u203a Display", Screen.SettingsHidden, "tabs off"),
            Entry("Skip cuts", "Settings", Screen.SettingsAi, "ads sponsors skip marked sections"),
            Entry("Clean listening", "Settings", Screen.SettingsClean, "swearing profanity mute"),
            Entry("Mute God's name", "Settings \u203a Clean listening", Screen.SettingsClean, "god profanity"),
            Entry("Skip sexual content", "Settings \u203a Clean listening", Screen.SettingsClean, "sex"),
            Entry("Content notice", "Settings \u203a Clean listening", Screen.SettingsClean, "warning notice autoplay"),
            Entry("Hide explicit episodes", "Settings \u203a Clean listening", Screen.SettingsClean, "explicit"),
            Entry("Feed", "Settings", Screen.SettingsFeed, "my feed new episodes"),
            Entry("Feed order", "Settings \u203a Feed", Screen.SettingsPick("order"), "sort newest oldest"),
            Entry("Episodes per show", "Settings \u203a Feed", Screen.SettingsPick("limit"), "limit how many"),
            Entry("Check for new episodes", "Settings \u203a Feed", Screen.SettingsPick("refresh"), "refresh hours interval"),
            Entry("Group by show", "Settings \u203a Feed", Screen.SettingsFeed, "sections"),
            Entry("Wi-Fi only", "Settings \u203a Feed", Screen.SettingsFeed, "wifi download mobile data"),
            Entry("AI editing", "Settings", Screen.SettingsAi, "edit cuts chapters set up"),
            Entry("AI editor", "Settings \u203a AI editing", Screen.SettingsEditor, "gemini chatgpt model plan"),
            Entry("Gemini key", "Settings \u203a AI editing \u203a AI editor", Screen.GeminiKey, "google ai studio key"),
            Entry("Sign in", "Settings", Screen.SignIn, "chatgpt openai account"),
            Entry("Transcription", "Settings \u203a AI editing", Screen.SettingsTranscription, "speech text transcript"),
            Entry("Groq key", "Settings \u203a AI editing \u203a Transcription", Screen.GroqKey, "groq console key"),
            Entry("New shows", "Settings \u203a AI editing", Screen.SettingsPick("newShows"), "mode edit chapters transcript as is"),
            Entry("Snips", "Settings", Screen.SettingsSnips, "notion readwise obsidian send"),
            Entry("Export shows", "Settings", Screen.Settings, "opml backup file"),
            Entry("Report a problem", "Settings", Screen.Report, "bug log send"),
            Entry("Welcome", "Settings", Screen.Welcome, "start introduction"),
            Entry("About", "Settings", Screen.SettingsAbout, "version credits"),
        )
    }
}
