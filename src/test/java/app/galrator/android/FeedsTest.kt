/*
 * Drives the Add, Shows, follow-link, import and export, refresh and unsubscribe flows through
 * Compose, with feeds served by Stubs.feeds and directory hits by Stubs.itunes. Each test checks
 * both the screen and what app.lib holds. The helpers chain together: add goes from Welcome to the
 * Add screen and hands the query to submit, which clears the single text field, types the query
 * and taps Search. await then polls the semantics tree through shown. Each test serves its feeds
 * before any step names them, since the app only fetches a feed once a query, link or OPML file
 * points at it.
 */
package app.galrator.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.galrator.android.host.Stubs
import app.galrator.android.model.EditState
import app.galrator.android.ui.Feedback
import app.galrator.android.ui.Opml
import app.galrator.stubs.ITunesSearch
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class FeedsTest : AppTest() {
    // Effects run on the test thread, as on a device's main thread: under the default unconfined
    // dispatcher the Add screen's search would scroll its list from the IO thread it resumed on.
    override fun effectContext() = StandardTestDispatcher()

    /** Serves an RSS feed at [path] with [items] (title to pubDate), each with its audio; returns its URL. */
    private fun feed(path: String, title: String, author: String, vararg items: Pair<String, String>): String =
        Stubs.feeds.put(path, """<?xml version="1.0"?><rss xmlns:itunes="http://www.itunes.com/dtds/podcast-1.0.dtd"><channel>
            <title>$title</title><itunes:author>$author</itunes:author>
            ${items.joinToString("") { (t, d) -> "<item><title>$t</title><guid>$path/$t</guid><pubDate>$d</pubDate><enclosure url=\"${Stubs.feeds.base}$path/$t.mp3\" type=\"audio/mpeg\"/></item>" }}
            </channel></rss>""")

    /**
     * fetchSemanticsNodes does not assert, so no match gives false instead of throwing, which
     * suits a waitUntil condition. Because the match is a substring, shown("Tuesday") holds for
     * any node whose text contains it.
     */
    private fun shown(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits up to 10_000 ms for the text.
     */
    private fun await(t: String) = try {
        compose.waitUntil(10_000) { shown(t) }
    } catch (e: ComposeTimeoutException) {
        // A timeout becomes an AssertionError that also quotes the current Feedback message, so a
        // failed follow reports the app's own words, for example "Couldn't subscribe: …".
        throw AssertionError("\"$t\" not shown; the message reads \"${Feedback.state.value?.text}\"", e)
    }

    /** Types [q] into the Add screen's field and submits it. */
    private fun submit(q: String) {
        // The Add screen has one editable field; onNode fails if it finds none or several.
        // Clearing first means a second submit replaces the query: "science" then "zebra" searches
        // "zebra", not "sciencezebra".
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput(q)
        // The Search button is tapped even for an empty field; the first test submits "" on
        // purpose.
        compose.onNodeWithContentDescription("Search").performClick()
    }

    /** From the app's start (Welcome) to the Add screen, with [q] submitted. */
    private fun add(q: String) {
        open()
        compose.onNodeWithText("Add a podcast").performClick()
        // Lets the move to the Add screen finish before submit looks up the text field.
        settle()
        submit(q)
    }

    /**
     * A fixed pubDate in the RSS date format, shared by items whose date the test does not depend
     * on.
     */
    private val day = "Mon, 01 Jan 2024 10:00:00 +0000"

    @Test
    fun searchListsTheDirectorysShowsOrSaysNoneFound() {
        val url = feed("/sci.xml", "Science Hour", "Ada Lab", "Atoms" to day)
        // The directory hit carries the served feed's URL, so following it fetches that stub feed.
        Stubs.itunes.shows += ITunesSearch.Show("Science Hour", "Ada Lab", url, null, false)
        add("science")
        // One directory hit for "science", counted in the results header.
        await("1 result")
        compose.onNodeWithText("Science Hour").assertExists()
        compose.onNodeWithText("Ada Lab").assertExists()
        submit("")
        // Both conditions are required: the empty query must show the none message and also clear
        // the earlier row, so a stale list cannot pass.
        compose.waitUntil(10_000) { shown("No podcasts found.") && !shown("Science Hour") }
        submit("science")
        await("1 result")
        // A term that no registered show matches.
        submit("zebra")
        await("No podcasts found.")
    }

    @Test
    fun followFromAResultAndByUrlPutsTheShowsOnHome() {
        val url = feed("/bio.xml", "Biology Now", "Cell Team", "Mitosis" to day)
        Stubs.itunes.shows += ITunesSearch.Show("Biology Now", "Cell Team", url, null, false)
        add("biology")
        await("1 result")
        // Taps the Follow button on the only result row.
        compose.onNodeWithText("Follow").performClick()
        await("Following Biology Now.")
        // A feed URL typed as the query follows that feed directly. feed() returns the URL, so its
        // result is the query.
        submit(feed("/geo.xml", "Geology Talk", "Rock Crew", "Basalt" to day, "Granite" to day))
        await("Following Geology Talk.")
        // Back on Home, the Shows tab lists each followed show by its title as content
        // description.
        back()
        compose.onNodeWithText("Shows").performClick()
        settle()
        compose.onNodeWithContentDescription("Biology Now").assertExists()
        compose.onNodeWithContentDescription("Geology Talk").performClick()
        settle()
        // Opening Geology Talk lists both items of its feed.
        compose.onNodeWithText("Basalt").assertExists()
        compose.onNodeWithText("Granite").assertExists()
    }

    @Test
    fun aFileOrAddressThatIsNoFeedFollowsNothing() {
        // The page is served as text/html, so it is reachable but is not RSS.
        val page = Stubs.feeds.put("/page.html", "<html><body><p>Hello</p></body></html>", "text/html")
        open()
        compose.onNodeWithText("Add a podcast").performClick()
        compose.onNodeWithText("Import from another app").performClick()
        // A readable file that holds no OPML.
        pick(File(app.cacheDir, "notes.txt").apply { writeText("Shows I like: none") })
        await("That file isn't an OPML export.")
        compose.onNodeWithText("Import from another app").performClick()
        pick(File(app.cacheDir, "gone.opml")) // a file that can't be opened
        await("That file isn't an OPML export.")
        // The HTML page's address, submitted as if it were a feed.
        submit(page)
        await("Couldn't subscribe: That address isn't a podcast feed.")
        // Uri.encode keeps the page URL's own ":" and "/" inside the single url parameter;
        // setPackage sends the follow link to this app.
        open(Intent(Intent.ACTION_VIEW, Uri.parse("galrator://follow?url=" + Uri.encode(page))).setPackage(app.packageName))
        await("Couldn't open that feed.")
        // None of the four attempts above left a podcast in the library.
        assertTrue(app.lib.data.podcasts.isEmpty())
    }

    @Test
    fun followLinkPreviewsTheShowToTakeOneEpisodeOrFollow() {
        val url = feed("/art.xml", "Art Hour", "Paint Co", "Oils" to day, "Ink" to day)
        open(Intent(Intent.ACTION_VIEW, Uri.parse("galrator://follow?url=" + Uri.encode(url))).setPackage(app.packageName))
        // The follow link opens a preview that counts the feed's two items.
        await("2 episodes")
        compose.onNodeWithText("Art Hour").assertExists()
        compose.onNodeWithText("Paint Co").assertExists()
        compose.onNodeWithText("Oils").assertExists()
        // The second Edit node takes Ink alone, as the next assertion confirms.
        compose.onAllNodesWithText("Edit")[1].performClick()
        await("Downloading it for My Feed.")
        // Taking one episode stores the show unfollowed, with only that episode.
        assertEquals(listOf("Ink"), app.lib.data.episodes.values.map { it.title })
        assertFalse(app.lib.data.podcasts.single().followed)
        // Following from the same preview marks the show followed and brings in the rest of its
        // items.
        compose.onNodeWithText("Follow").performClick()
        await("Following Art Hour.")
        assertTrue(app.lib.data.podcasts.single().followed)
        assertEquals(setOf("Oils", "Ink"), app.lib.data.episodes.values.map { it.title }.toSet())
    }

    /** Answers the system file picker the app just opened with [file]. */
    private fun pick(file: File) {
        scenario.onActivity { activity ->
            val picker = Shadows.shadowOf(activity).nextStartedActivityForResult
            // RESULT_OK with the file's URI as data answers the picker for both import (read) and
            // export (write).
            Shadows.shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test
    fun importsAnOpmlFileAndExportsTheShows() {
        val good = feed("/good.xml", "Good Show", "Team", "One" to day)
        // ServerSocket(0) takes a free port and use closes it again, so nothing listens there and
        // the Gone outline fails to fetch.
        val gone = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/gone.xml"
        val opml = File(app.cacheDir, "in.opml").apply {
            writeText("""<?xml version="1.0"?><opml version="2.0"><body><outline text="Good" xmlUrl="$good"/><outline text="Gone" xmlUrl="$gone"/></body></opml>""")
        }
        open()
        compose.onNodeWithText("Add a podcast").performClick()
        compose.onNodeWithText("Import from another app").performClick()
        pick(opml)
        // Of the two outlines only Good follows, hence 1 of 2.
        await("Imported 1 of 2 shows.")
        compose.onNodeWithText("Export for another app").performClick()
        val out = File(app.cacheDir, "out.opml")
        // On export the picked file is written, here out.opml.
        pick(out)
        await("1 show saved")
        // The export holds the followed show under the title from its feed, "Good Show", not the
        // OPML outline text "Good".
        assertEquals(listOf("Good Show" to good), Opml.parse(out.readText()))
    }

    /**
     * A getter, so each read formats the current time. Locale.US keeps the day and month names in
     * English whatever the default locale is.
     */
    private val now get() = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(Date())

    @Test
    fun checkForNewAndAShowsRefreshFindNewEpisodes() {
        val url = feed("/news.xml", "Daily News", "Desk", "Monday" to now)
        // Following by URL from the Add screen.
        add(url)
        await("Following Daily News.")
        Espresso.pressBack()
        // Republishes the same path with Tuesday added, so the next check finds exactly one item
        // it has not seen.
        feed("/news.xml", "Daily News", "Desk", "Monday" to now, "Tuesday" to now)
        compose.onNodeWithContentDescription("Check for new episodes").performClick()
        await("1 new episode.")
        // The show is set to edit new episodes, so the new one is queued for My Feed.
        compose.waitUntil(10_000) { app.lib.data.episodes.values.any { it.title == "Tuesday" && it.editRequested } }
        // The New tab lists the episode the check found.
        compose.onNodeWithText("New").performClick()
        await("Tuesday")
        // A third version, for the check run from the show's own page.
        feed("/news.xml", "Daily News", "Desk", "Monday" to now, "Tuesday" to now, "Wednesday" to now)
        compose.onNodeWithContentDescription("Dismiss").performClick()
        compose.onNodeWithText("Shows").performClick()
        compose.onNodeWithContentDescription("Daily News").performClick()
        // The show page's Check for new episodes refreshes only this show and finds Wednesday.
        compose.onNodeWithContentDescription("Check for new episodes").performClick()
        await("1 new episode.")
        await("Wednesday")
        // A lambda so each call reads the current WorkManager state. single() also asserts that
        // there is exactly one job under the unique name "refresh".
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("refresh").get().single() }
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        // The periodic refresh starts at two hours.
        assertEquals(TimeUnit.HOURS.toMillis(2), work().periodicityInfo!!.repeatIntervalMillis)
        // A new choice in Settings › Feed replaces the schedule.
        Espresso.pressBack()
        compose.onNodeWithContentDescription("Settings").performClick()
        compose.onNodeWithText("Feed").performClick()
        compose.onNodeWithText("Check for new episodes").performClick()
        compose.onNodeWithText("Every 6 hours").performClick()
        settle()
        // After choosing Every 6 hours the same unique work runs every 6 hours, and single() shows
        // it was replaced rather than added.
        assertEquals(TimeUnit.HOURS.toMillis(6), work().periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun unfollowIsUndoneOrKeepsOnlyFinishedDownloads() {
        val url = feed("/old.xml", "Old Show", "Desk", "Done" to day, "Half" to day)
        add(url)
        await("Following Old Show.")
        val lib = app.lib
        // Fakes a download for each episode: a small file, with Done marked edited ("done") and
        // Half left "idle". The map keeps title to file for the checks at the end.
        val files = lib.data.episodes.values.associate { e ->
            val file = File(lib.episodesDir, e.id + ".mp3").apply { writeText("audio") }
            lib.updateEpisode(e.id) { it.copy(localFile = file.path, state = EditState(if (e.title == "Done") "done" else "idle")) }
            e.title to file
        }
        val unfollow = {
            compose.onNodeWithContentDescription("Show settings").performClick()
            // The row is at the foot of the paged settings: page on until it shows.
            repeat(5) { if (!compose.onNodeWithText("Unsubscribe").isDisplayed()) compose.onNodeWithContentDescription("Next page").performClick() }
            compose.onNodeWithText("Unsubscribe").performClick()
            compose.onNodeWithText("Tap again to unsubscribe").performClick()
            await("Unsubscribed from Old Show.")
        }
        Espresso.pressBack()
        compose.onNodeWithText("Shows").performClick()
        compose.onNodeWithContentDescription("Old Show").performClick()
        unfollow()
        // Undo inside the message's time keeps the show.
        compose.onNodeWithText("Undo").performClick()
        await("Kept.")
        // lib.show finds the show again after the undo.
        assertTrue(lib.show(lib.data.podcasts.single().id) != null)
        compose.onNodeWithText("Shows").performClick()
        compose.onNodeWithContentDescription("Old Show").performClick()
        unfollow()
        // Nine seconds of main-looper time let the pending unsubscribe go through.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        settle()
        assertFalse(lib.data.podcasts.single().followed)
        // Only the finished episode stays, with its file; the unfinished one is removed and its
        // file deleted.
        assertEquals(listOf("Done"), lib.data.episodes.values.map { it.title })
        assertTrue(files.getValue("Done").exists())
        assertFalse(files.getValue("Half").exists())
        compose.onNodeWithContentDescription("Old Show").assertDoesNotExist()
    }
}
