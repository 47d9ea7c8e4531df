/*
 * Checks the per-show settings page and follows each choice to its effect: the show's rules in the
 * library, My Feed, the player's speed and skips, or the prompts the Gemini stub records. Shows
 * are served from Stubs.feeds and followed through Actions.follow. Downloads and AI edits run by
 * building WorkService through Robolectric from the intent the app started. Background work runs
 * on real threads, so until() alternates main-looper steps with short sleeps and fails after 30 s.
 * Tests that need an edit call downloaded() and then edit(): the transcript is saved before any AI
 * settings exist, and setting them queues the episode for the edit.
 */
package app.galrator.android

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import app.galrator.android.edit.WorkService
import app.galrator.android.host.Stubs
import app.galrator.android.model.Analysis
import app.galrator.android.model.Episode
import app.galrator.android.model.Line
import app.galrator.android.model.Podcast
import app.galrator.android.play.Skip
import app.galrator.android.ui.Feedback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class ShowSettingsTest : AppTest() {
    /** Runs the main looper, its clock 50 ms a step, until [done]; background threads get up to 30 s. */
    private fun until(what: String, done: () -> Boolean) {
        // The deadline uses wall-clock time because the work being waited on runs on other
        // threads, outside the looper's clock.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            // Lets callbacks posted to the main thread run before the condition is checked again.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        settle()
    }

    /** Starts the app and goes from Welcome to Home. */
    private fun home() {
        open()
        back()
    }

    /** Serves show [name] with [count] episodes a day apart, "<name> 1" the newest, and follows it as Add does. */
    private fun follow(name: String, count: Int = 2): Podcast {
        // Formats pubDate in RSS date form, with Locale.US so day and month names stay English.
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        // Episode i is i days old, so episode 1 is the newest; its audio is 4096 bytes, each one
        // its index times i, matching the enclosure length.
        val items = (1..count).joinToString("") { i ->
            val audio = Stubs.feeds.put("/$name/$i.mp3", ByteArray(4096) { (it * i).toByte() }, "audio/mpeg")
            "<item><title>$name $i</title><guid>$name-$i</guid><itunes:duration>600</itunes:duration>" +
                "<pubDate>${date.format(Date(System.currentTimeMillis() - i * 86_400_000L))}</pubDate>" +
                "<enclosure url=\"$audio\" type=\"audio/mpeg\" length=\"4096\"/></item>"
        }
        // The itunes namespace is declared so each item's itunes:duration of 600 s can be read.
        val url = Stubs.feeds.put("/$name/feed.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\" " +
            "xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>$name</title>$items</channel></rss>")
        // Waits until the returned follow reports isCompleted, then reads the podcast back by its
        // URL.
        val following = Actions.follow(url)
        until("following $name") { following.isCompleted }
        return app.lib.podcast(url)!!
    }

    /**
     * With follow()'s dates this is episode 1.
     */
    private fun newest(show: Podcast): Episode = app.lib.episodes(show.id).maxBy { it.pubDate }

    /** Opens the show from Home's Shows tab, then its settings from the sliders icon. */
    private fun openSettings(show: Podcast) {
        compose.onNodeWithText("Shows").performClick()
        settle()
        // The show's tile is found by its content description, which is the show's title.
        compose.onNodeWithContentDescription(show.title).performClick()
        settle()
        compose.onNodeWithContentDescription("Show settings").performClick()
        settle()
    }

    /** Runs the edit queue the way Android starts WorkService for the app's kick, until [done]. */
    private fun runWork(done: () -> Boolean) {
        var kick: android.content.Intent? = null
        // nextStartedService takes the intent off the queue; also keeps it once one appears.
        until("the app to start WorkService") { Shadows.shadowOf(app).nextStartedService?.also { kick = it } != null }
        assertEquals(WorkService::class.java.name, kick!!.component?.className)
        // Creates the service with that intent and delivers one start command with startId 1.
        val service = Robolectric.buildService(WorkService::class.java, kick).create().startCommand(0, 1)
        // Waits for the service to stop itself as well as for done, so the queue has drained
        // before it is destroyed.
        until("the edit queue") { done() && Shadows.shadowOf(service.get()).isStoppedBySelf }
        // Android ends a service that stopped itself.
        service.destroy()
    }

    /**
     * A show whose newest episode is downloaded (the app is not set up for AI yet, so it is kept as
     * is) and has a transcript: speech can't be recognised here, so the transcript is saved as the
     * transcriber would leave it.
     */
    private fun downloaded(name: String): Pair<Podcast, Episode> {
        home()
        val show = follow(name)
        // Following queues the download, and runWork drives the queue until the newest episode's
        // file is present.
        runWork { newest(show).isDownloaded }
        val episode = newest(show)
        // Line i of these runs from i×60 to i×60+59 s, so the sponsor line is 180–239 s and the
        // line with John 3:16 is 240–299 s, filling the 600 s episode.
        val said = listOf(
            "Welcome to $name. Who is with me today?", "Glad to be here, thanks for having me.",
            "So what does the verse tell us?", "This hour is brought to you by Acme Bibles.",
            "We begin with John 3:16 this week.", "That God loved the world first.", "And how do we answer that?",
            "By loving our neighbours in turn.", "A good place to stop for today.", "Thanks for listening, see you next week.",
        )
        val lines = said.mapIndexed { i, text -> Line(i * 60.0, i * 60.0 + 59, text) }
        app.lib.saveAnalysis(Analysis(episode.id, episode.localFile, 600.0, lines))
        return show to episode
    }

    /** Sets up AI editing (Gemini, the device's transcriber), which queues the episode again, and runs its edit. */
    private fun edit(episode: Episode) {
        // Lets the Gemini stub accept the key that the settings below supply.
        Stubs.gemini.keys += "test-key"
        app.settings.update { it.copy(transcriber = "device", editor = "gemini", geminiKey = "test-key") }
        // The edit counts as finished once the analysis is marked contentChecked.
        runWork { app.lib.analysis(episode.id)?.contentChecked == true }
    }

    @Test
    fun editingModeIsSavedAndTheEpisodeScreenFollowsIt() {
        // Once a transcriber is set, an unedited episode offers Process this episode.
        app.settings.update { it.copy(transcriber = "device") }
        home()
        val show = follow("Alpha")
        compose.onNodeWithText("Shows").performClick()
        settle()
        compose.onNodeWithContentDescription("Alpha").performClick()
        settle()
        tap("Alpha 2")
        compose.onNodeWithText("Process this episode").assertExists()
        back()
        compose.onNodeWithContentDescription("Show settings").performClick()
        settle()
        tap("Editing")
        // Choosing As is stores asIs in the show's rules at once.
        tap("As is")
        assertEquals("asIs", app.lib.podcast(show.id)!!.rules.mode)
        Espresso.pressBack()
        back()
        tap("Alpha 2")
        // In asIs mode the episode screen offers a plain Download and no processing.
        compose.onNodeWithText("Download").assertExists()
        compose.onNodeWithText("Process this episode").assertDoesNotExist()
    }

    @Test
    fun feedLimitOfThreeTakesOlderEpisodesOutOfMyFeed() {
        home()
        val show = follow("Beta", 5)
        // Requests an edit for all five episodes, so each is a candidate for My Feed.
        app.lib.episodes(show.id).forEach { Actions.requestEdit(it, true) }
        openSettings(show)
        tap("New episodes")
        // Without its own limit the show has the device's, 3.
        assertEquals(3, app.lib.myFeed().size)
        // All lets all five in; 3 episodes keeps the three newest, Beta 1 to Beta 3.
        tap("All")
        assertEquals(5, app.lib.myFeed().size)
        tap("3 episodes")
        assertEquals(listOf("Beta 1", "Beta 2", "Beta 3"), app.lib.myFeed().map { it.title })
        repeat(3) { Espresso.pressBack() }
        settle()
        compose.onNodeWithText("My Feed").performClick()
        settle()
        // The My Feed tab agrees with the library: Beta 3 is listed and Beta 4 is not.
        compose.onNodeWithText("Beta 3").assertExists()
        compose.onNodeWithText("Beta 4").assertDoesNotExist()
    }

    @Test
    fun cleanListeningAndSpeedAreTheShowsOwn() {
        home()
        val gamma = follow("Gamma")
        val delta = follow("Delta")
        openSettings(gamma)
        tap("Listening")
        tap("Clean listening")
        // Own speed keeps Gamma at its own speed, so the device speed set below doesn't reach it.
        tap("Own speed")
        assertTrue(Actions.isShowClean(gamma.id))
        assertFalse(Actions.isShowClean(delta.id))
        // Delta follows the device's 1.5× while Gamma stays at 1×.
        app.settings.update { it.copy(speed = 1.5f) }
        Actions.play(newest(delta), false)
        settle()
        assertEquals(1.5f, app.player.player.playbackParameters.speed)
        Actions.play(newest(gamma), false)
        settle()
        assertEquals(1f, app.player.player.playbackParameters.speed)
    }

    @Test
    fun skipKindOffAndTheFirstTenSeconds() {
        val (show, episode) = downloaded("Epsilon")
        edit(episode)
        // With default settings the edit produces an outro skip.
        assertTrue(app.player.skipsFor(episode).any { it.kind == "outro" })
        openSettings(show)
        tap("What to cut")
        // Switching off Outros and credits removes the outro skip from what the player skips.
        tap("Outros and credits")
        // Nothing is skipped before the start: minus at 0 s stays at 0 s.
        compose.onAllNodesWithContentDescription("Decrease")[0].performScrollTo().performClick()
        // The first Decrease/Increase pair sets the cut from the start; two steps up from 0 reach
        // 10 s, a step of 5 s.
        repeat(2) { compose.onAllNodesWithContentDescription("Increase")[0].performClick() }
        settle()
        compose.onNodeWithText("10 s").assertExists()
        val skips = app.player.skipsFor(episode)
        assertEquals(listOf("intro", "ad"), skips.map { it.kind })
        // The intro skip runs from 0 to 10 s, with skipIntro as its first field.
        assertEquals(Skip("skipIntro", 0.0, 10.0, "intro"), skips[0])
    }

    @Test
    fun chaptersOnlyAddsChaptersAndSkipsNothing() {
        val (show, episode) = downloaded("Iota")
        openSettings(show)
        tap("Editing")
        // Set before edit(), so the first edit already runs in this mode.
        tap("Chapters only")
        edit(episode)
        assertTrue(app.lib.analysis(episode.id)!!.chapters.isNotEmpty())
        // The edit added chapters, yet the player skips nothing.
        assertEquals(emptyList<Skip>(), app.player.skipsFor(episode))
    }

    @Test
    fun instructionsAreSavedAndGoIntoTheNextEditRequest() {
        val (show, episode) = downloaded("Zeta")
        openSettings(show)
        tap("Instructions for this show")
        compose.onNode(hasSetTextAction()).performTextInput("Cut the weather.")
        settle()
        // Typing alone doesn't save at once.
        assertEquals("", app.lib.podcast(show.id)!!.rules.customInstructions)
        // After 1.6 s on the test clock with no typing, the text has been saved.
        compose.mainClock.advanceTimeBy(1_600)
        settle()
        assertEquals("Cut the weather.", app.lib.podcast(show.id)!!.rules.customInstructions)
        compose.onNode(hasSetTextAction()).performTextInput(" Keep the news.")
        // Save writes the appended text without waiting for a pause.
        compose.onNodeWithText("Save").performClick()
        settle()
        assertEquals("Cut the weather. Keep the news.", app.lib.podcast(show.id)!!.rules.customInstructions)
        // Leaving before the pause keeps what was typed too.
        tap("Instructions for this show")
        compose.onNode(hasSetTextAction()).performTextReplacement("Cut the weather. Keep the news. No ads.")
        back()
        assertEquals("Cut the weather. Keep the news. No ads.", app.lib.podcast(show.id)!!.rules.customInstructions)
        edit(episode)
        // The next edit's prompt holds the whole text under Listener's instructions, together with
        // the episode's title.
        assertTrue(Stubs.gemini.prompts.any { "Listener's instructions:\nCut the weather. Keep the news. No ads.\n" in it && "Episode: Zeta 1" in it })
    }

    @Test
    fun christianPodcastAsksForScriptureInItsEditedEpisodes() {
        val (show, episode) = downloaded("Eta")
        edit(episode)
        // A lambda, so each call checks the prompts recorded so far.
        val asked = { Stubs.gemini.prompts.any { "Episode: Eta 1" in it && "This is a Christian show" in it } }
        // The first edit, made with the switch off, asked for no scripture.
        assertFalse(asked())
        openSettings(show)
        tap("Listening")
        tap("Christian podcast")
        // Switching it on queues the episode again; runWork waits until its scriptureVersion is 3.
        runWork { app.lib.analysis(episode.id)!!.scriptureVersion == 3 }
        assertTrue(asked())
        // The one reference in the transcript, John 3:16 from the fifth line, is found.
        assertEquals(listOf("John 3:16"), app.lib.analysis(episode.id)!!.scripture.passages().map { it.reference })
    }

    /** Lets the messages showing time out: the screens under the bar get their whole height back. */
    private fun messagesGo() = until("the messages to go") { Feedback.queue.active == null }

    @Test
    fun forgetALearnedLessonAndNameASpeaker() {
        val (show, episode) = downloaded("Theta")
        edit(episode)
        // The speaker turns are waited for separately from the edit's contentChecked.
        until("the speakers") { app.lib.analysis(episode.id)!!.turns.isNotEmpty() }
        compose.onNodeWithText("Shows").performClick()
        settle()
        compose.onNodeWithContentDescription("Theta").performClick()
        settle()
        tap("Theta 1")
        // The chapter's switch ends its row.
        val row = compose.onNodeWithText("We begin with", substring = true).performScrollTo().fetchSemanticsNode().boundsInRoot
        // Picks the one toggleable node whose vertical center falls within the chapter's row.
        compose.onNode(isToggleable() and SemanticsMatcher("in its row") { it.boundsInRoot.center.y in row.top..row.bottom }).performClick()
        // Switching a chapter off saves a lesson in the show's rules.
        until("the lesson") { app.lib.podcast(show.id)!!.rules.lessons.isNotEmpty() }
        back()
        // Waits for the messages to go so the settings icon can be reached.
        messagesGo()
        compose.onNodeWithContentDescription("Show settings").performClick()
        settle()
        // The lesson is listed by the chapter's opening words.
        compose.onNodeWithText("Switched off \u201cWe begin with", substring = true).performScrollTo().assertExists()
        tap("Forget these")
        compose.onNodeWithText("Forgotten.").assertExists()
        compose.onNodeWithText("Switched off \u201cWe begin with", substring = true).assertDoesNotExist()
        // Forgetting clears every lesson from the show's rules.
        assertTrue(app.lib.podcast(show.id)!!.rules.lessons.isEmpty())
        back()
        tap("Theta 1")
        tap("Play with transcript")
        // Playing gives its height to a message while one shows, such as the one for this test's
        // audio, which doesn't play: the transcript has its whole height once they go.
        until("the audio to fail") { app.player.player.playerError != null }
        messagesGo()
        // Tapping the speaker label opens a field for its name.
        tap("Speaker 2")
        compose.onNode(hasSetTextAction()).performTextInput("Bob")
        compose.onNodeWithText("Save").performClick()
        messagesGo()
        // Back on Playing, which opens on the art: the transcript is a tap away.
        compose.onNodeWithContentDescription("Transcript").performClick()
        settle()
        compose.onNodeWithText("Bob").assertExists()
        // The name is saved on the speaker with id 2 in the episode's analysis.
        assertEquals("Bob", app.lib.analysis(episode.id)!!.speakers.first { it.id == 2 }.name)
    }
}
