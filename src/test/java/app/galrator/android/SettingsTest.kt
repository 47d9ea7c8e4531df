/*
 * Drives the settings screens in Compose UI tests on Robolectric and checks each choice in three
 * places: the stored Settings, what Home shows, and side effects such as the WorkManager refresh
 * job and the share intent for a report. Each test starts the app with open() and leaves Welcome
 * with back(), then reaches settings through the toolbar icon. The helpers that act all call
 * settle() before anything is read. Feeds come from Stubs.feeds and the library is seeded directly
 * through app.lib. The last test writes raw preferences and reads them back through a new
 * Settings, to check how older values are brought into their current form.
 */
package app.galrator.android

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import android.content.Intent
import androidx.work.WorkManager
import app.galrator.android.host.Stubs
import app.galrator.android.model.EditState
import app.galrator.android.model.Problems
import app.galrator.android.model.Settings
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows

class SettingsTest : AppTest() {
    /** The search page's focused field keeps its window busy, so no page outlives its test. */
    private fun tap(node: SemanticsNodeInteraction) {
        // Scrolling first brings entries lower on a long page into view before the click.
        node.performScrollTo().performClick()
        settle()
    }

    /**
     * Returns the vertical position in root coordinates, where a smaller y is higher on screen;
     * fetchSemanticsNode fails unless exactly one node has this text.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /** Home, past Welcome, following a show whose two episodes are edited and so in My Feed. */
    private fun home() {
        open()
        back()
        // The two items are three months apart, so newest-first and oldest-first give different
        // orders; guid b, dated April, is the newer.
        val url = Stubs.feeds.put(
            "/settings/feed.xml",
            """<rss><channel><title>Quiet Show</title>
            <item><title>Older one</title><guid>a</guid><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>
            <enclosure url="${Stubs.feeds.base}/a.mp3" type="audio/mpeg"/></item>
            <item><title>Newer one</title><guid>b</guid><pubDate>Mon, 01 Apr 2024 10:00:00 GMT</pubDate>
            <enclosure url="${Stubs.feeds.base}/b.mp3" type="audio/mpeg"/></item>
            </channel></rss>""",
        )
        // runBlocking holds the test until the subscription has finished, so the edit below sees
        // its episodes.
        runBlocking { app.lib.subscribe(url, false, null) }
        // Marks every episode's edit state as done, so both rows are in My Feed for the order
        // checks.
        app.lib.edit { d -> d.copy(episodes = d.episodes.mapValues { it.value.copy(state = EditState("done")) }) }
        settle()
    }

    @Test
    fun eachPageChangesWhereItAppliesAndSurvivesARestart() {
        home()
        // The default order puts Newer one above Older one.
        assertTrue(top("Newer one") < top("Older one"))
        settings()
        tap("Feed")
        tap("Order")
        tap("Oldest first")
        tap("Episodes per show")
        tap("All")
        tap("Check for new episodes")
        tap("Every 6 hours")
        back()
        // Back on the settings list, the Feed entry's summary joins the three choices with middle
        // dots.
        compose.onNodeWithText("Oldest first \u00b7 All new episodes \u00b7 Every 6 hours").assertExists()

        tap("Display")
        tap("List with artwork")
        tap("Tabs")
        // isToggleable narrows the match to the switch row, since the text Shows also appears
        // elsewhere on screen.
        tap(compose.onNode(hasText("Shows") and isToggleable()))
        tap(compose.onNode(hasText("Snips") and isToggleable()))
        back()
        // Shows, just switched off, is listed here, and a hidden tab can still be opened from this
        // page.
        tap("Hidden tabs")
        compose.onNodeWithText("Shows").assertExists()
        tap("Downloads")
        compose.onNodeWithText("Nothing downloaded.").assertExists()
        back()
        back()
        back()
        compose.onNodeWithText("My Feed: List with artwork \u00b7 Shows: Artwork").assertExists()

        tap("Clean listening")
        tap(compose.onNode(hasText("Clean listening") and isToggleable()))
        back()
        compose.onNodeWithText("On").assertExists()
        back()

        // Home now lacks the Shows tab, has Snips, and lists My Feed oldest first.
        compose.onNodeWithText("Shows").assertDoesNotExist()
        compose.onNodeWithText("Snips").assertExists()
        assertTrue(top("Older one") < top("Newer one"))

        // A new Settings built from app reads what was persisted, as a restart would; the stored
        // form of All is -1, and List with artwork is stored as art.
        val v = Settings(app).v
        assertEquals(listOf("oldest", "art", "-1", "6", "true", "[1, 2]", "true"),
            listOf(v.feedSort, v.feedLook, "${v.feedLimit}", "${v.refreshHours}", "${v.cleanListening}", "${v.hiddenTabs.sorted()}", "${v.snipsTab}"))
        // Choosing a refresh interval schedules the unique periodic work named refresh; single()
        // fails unless there is exactly one.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("refresh").get().single()
        assertEquals(TimeUnit.HOURS.toMillis(6), work.periodicityInfo!!.repeatIntervalMillis)
    }

    private fun settings() {
        compose.onNodeWithContentDescription("Settings").performClick()
        settle()
    }

    @Test
    fun searchFindsEntriesThatOpenTheirPage() {
        open()
        back()
        settings()
        compose.onNodeWithContentDescription("Search settings").performClick()
        settle()
        val field = compose.onNode(hasSetTextAction())
        // With the query speed, Smart speed matches and Skip back does not.
        field.performTextInput("speed")
        settle()
        compose.onNodeWithText("Smart speed").assertExists()
        compose.onNodeWithText("Skip back").assertDoesNotExist()
        // Tapping a result opens its page, and choosing 1.5× writes app.settings at once.
        tap("Speed")
        tap("1.5\u00d7")
        assertEquals(1.5f, app.settings.v.speed)
        field.performTextClearance()
        // Skip cuts also has the word skip yet is left out, so the second word counts as well.
        field.performTextInput("skip seconds")
        settle()
        compose.onNodeWithText("Skip back").assertExists()
        compose.onNodeWithText("Skip cuts").assertDoesNotExist()
        field.performTextClearance()
        // Snips is found by a word that is not in its title.
        field.performTextInput("notion")
        settle()
        tap("Snips")
        compose.onNodeWithText("Send new snips").assertExists()
        back()
        field.performTextClearance()
        field.performTextInput("qwzx")
        settle()
        compose.onNodeWithText("No settings found").assertExists()
    }

    @Test
    fun reportHoldsTheNoteAndTheLogWithoutKeysAndIsSent() {
        open()
        back()
        // Stores a key so the report can replace it in both the typed note and the logged problem.
        app.settings.update { it.copy(groqKey = "gsk_0123456789") }
        Problems.note("Refresh Quiet Show", IOException("denied for gsk_0123456789"))
        settings()
        tap("Report a problem")
        compose.onNode(hasSetTextAction()).performTextInput("It stopped with gsk_0123456789")
        // Waits for the summary that counts the one noted problem.
        waitFor("The report holds your note and the 1 problem noted.", false)
        compose.onNodeWithText("Send").performClick()
        settle()
        val report = sent()
        // The note comes first with the key replaced by [key], then a blank line, then the problem
        // with its exception class and message.
        assertTrue(report, report.startsWith("It stopped with [key]\n\n"))
        assertTrue(report, report.contains(" Refresh Quiet Show: IOException: denied for [key] (at "))
        assertFalse(report.contains("gsk_"))

        // A second report with nothing typed starts with the (No note) placeholder.
        tap("Report a problem")
        waitFor("The report holds your note and the 1 problem noted.", false)
        compose.onNodeWithText("Send").performClick()
        settle()
        assertTrue(sent().startsWith("(No note)\n\n"))
    }

    /** The text of the report the share sheet was last asked to send. */
    private fun sent(): String {
        // nextStartedActivity takes the intent off Robolectric's queue, so each call reads the
        // next share once.
        val chooser = Shadows.shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra overload is deprecated on newer API levels.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        return share.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun aboutShowsTheVersionAndCredits() {
        open()
        back()
        settings()
        tap("About")
        // The expected text is built from the installed version name, so it holds for any build.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        compose.onNodeWithText("CompactCast $version").assertExists()
        compose.onNodeWithText("Credits").assertExists()
    }

    @Test
    fun aRestartReadsOlderSettingsInTheirCurrentForm() {
        open()
        // commit() writes synchronously: feedLook art3, tab lists that hold an index 9, and a
        // newShowMode value of odd.
        app.getSharedPreferences("settings", 0).edit().clear().putString("feedLook", "art3")
            .putString("tabOrder", "5,0,9").putString("hiddenTabs", "4,1,9").putString("newShowMode", "odd").commit()
        val v = Settings(app).v
        // 5 and 0 keep their order, 9 is dropped, and the missing indices 1 to 4 follow in
        // ascending order.
        assertEquals(listOf(5, 0, 1, 2, 3, 4), v.tabOrder)
        // Of 4, 1 and 9, only 1 stays hidden.
        assertEquals(setOf(1), v.hiddenTabs)
        // art3 reads as art and odd as edit; snipsTab and continuousPlayback come out true with
        // nothing stored.
        assertEquals(listOf("art", "edit", "true", "true"), listOf(v.feedLook, v.newShowMode, "${v.snipsTab}", "${v.continuousPlayback}"))
    }
}
