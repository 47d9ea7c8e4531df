/*
 * Checks where MainActivity opens and how its screen stack behaves. Covered cases are a first
 * start, a start with the welcomed flag, a start with a library already present, a follow link,
 * intent extras, back, and saving on stop. Library and settings are written before open() so the
 * activity reads them at start. stackTop() reads the last screen of the activity's stack inside
 * onActivity, so assertions compare Screen values and not only what the screen shows.
 */
package app.galrator.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import app.galrator.android.host.Stubs
import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import app.galrator.android.model.Podcast
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    /** A followed show with one edited episode, put in the library before the activity starts. */
    private fun followShow(): Episode {
        // The show and its one edited episode replace the library's podcasts and episodes
        // wholesale.
        val show = Podcast("owls", "https://example.org/owls.xml", "Night Owls")
        val episode = Episode("owl1", "owls", "g1", "Owl hour", System.currentTimeMillis(), "https://example.org/1.mp3",
            state = EditState(kind = "done"))
        GalratorApp.lib.edit { it.copy(podcasts = listOf(show), episodes = mapOf(episode.id to episode)) }
        return episode
    }

    /**
     * commit() writes the flag synchronously, so it is set before open() starts the activity.
     */
    private fun welcomed() = app.settings.p.edit().putBoolean("welcomed", true).commit()

    @Test
    fun freshInstallOpensOnWelcomeAndBackLandsOnHome() {
        open()
        compose.onNodeWithText("A calm podcast player").assertExists()
        back()
        compose.onNodeWithText("My Feed").assertExists()
    }

    @Test
    fun secondStartOpensOnMyFeed() {
        welcomed()
        open()
        compose.onNodeWithText("A calm podcast player").assertDoesNotExist()
        compose.onNodeWithText("My Feed").assertIsSelected()
        // With an empty library, My Feed shows the hint to add a podcast.
        compose.onNodeWithText("Add a podcast with +.").assertExists()
    }

    @Test
    fun homeListsTheLibraryAndTabsSwitchPages() {
        followShow()
        open()
        // The welcomed flag is not set here, yet with a followed show the test expects no Welcome
        // screen.
        compose.onNodeWithText("A calm podcast player").assertDoesNotExist()
        compose.onNodeWithText("Owl hour").assertExists()
        compose.onNodeWithText("Shows").performClick()
        settle()
        compose.onNodeWithText("Shows").assertIsSelected()
        compose.onNodeWithContentDescription("Night Owls").assertExists()
        compose.onNodeWithText("Owl hour").assertDoesNotExist()
    }

    @Test
    fun followLinkOpensTheShowPreview() {
        val url = Stubs.feeds.put("/start/follow.xml", """<rss><channel><title>Linked Show</title>
            <item><title>First</title><guid>f1</guid><enclosure url="https://example.org/f1.mp3" type="audio/mpeg"/></item>
            </channel></rss>""")
        // The feed URL is encoded so it survives as the url query value of the follow link.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("galrator://follow?url=" + Uri.encode(url)), app, MainActivity::class.java))
        // The preview appears only after the link is worked through, so the test settles and polls
        // the stack top for up to 10 seconds.
        compose.waitUntil(10_000) { settle(); scenario.stackTop() is Screen.ShowPreview }
        compose.onNodeWithText("Linked Show").assertExists()
    }

    @Test
    fun backgroundPlayExtraOpensItsSettings() {
        open(launcher().putExtra("open", "backgroundPlay"))
        assertEquals(Screen.SettingsBackground, scenario.stackTop())
        // onFirst is used because the text can match more than one node on that page.
        compose.onAllNodesWithText("Background play").onFirst().assertExists()
    }

    @Test
    fun episodeIdExtraOpensThatEpisodeAndAnUnknownOneNothing() {
        val episode = followShow()
        open(launcher().putExtra("episodeId", episode.id))
        assertEquals(Screen.Episode(episode.id), scenario.stackTop())
        compose.onNodeWithText("Owl hour").assertExists()
        scenario.onActivity { a ->
            val before = a.stack.toList()
            a.openFromIntent(launcher().putExtra("episodeId", "no-such-episode"))
            assertEquals(before, a.stack.toList())
        }
    }

    @Test
    fun backPopsTheStackAndStateSurvivesStop() {
        welcomed()
        followShow()
        open()
        compose.onNodeWithContentDescription("Add a podcast").performClick()
        settle()
        compose.onNodeWithText("Add a podcast").assertExists()
        back()
        assertEquals(Screen.Home, scenario.stackTop())
        compose.onNodeWithText("Shows").performClick()
        settle()
        // An episode deleted behind an undo is deleted for good when the app goes to the background.
        Actions.deleteMany(setOf("owl1"))
        // The file is deleted before stop, so what is read afterwards must have been written
        // during the stop.
        val saved = File(app.filesDir, "library.json").apply { delete() }
        // Moving to CREATED stops the activity; the pending delete is then made final, with
        // dismissed true, and the library is saved.
        scenario.moveToState(Lifecycle.State.CREATED)
        assertTrue(saved.readText().contains("Night Owls"))
        assertTrue(GalratorApp.lib.episode("owl1")!!.dismissed)
        assertTrue(saved.readText().contains("\"dismissed\":true"))
        scenario.moveToState(Lifecycle.State.RESUMED)
        settle()
        // After resuming, Home is still on the Shows tab it was left on.
        compose.onNodeWithText("Shows").assertIsSelected()
        compose.onNodeWithContentDescription("Night Owls").assertExists()
    }

    private fun androidx.test.core.app.ActivityScenario<MainActivity>.stackTop(): Screen {
        var top: Screen? = null
        // onActivity runs the block on the main thread before returning, so top is set when it is
        // read.
        onActivity { top = it.stack.last() }
        return top!!
    }
}
