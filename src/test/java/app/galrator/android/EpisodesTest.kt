/*
 * Drives the episode screen, Home's episode rows, picking several rows, the Downloads list and
 * playlists through Compose tests built on AppTest. Each test serves a feed from the stub host,
 * subscribes to it straight through the library, marks the episodes done, then opens the app and
 * taps through screens, checking both the text shown and what the library stored. Helpers find a
 * row's controls by its vertical position, uncover row actions through an accessibility action,
 * and move the main looper past a message's lifetime so a held-back delete or removal runs.
 * Because ep() looks episodes up in app.lib, it only works after follow has subscribed.
 */
package app.galrator.android

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeLeft
import androidx.test.espresso.Espresso
import app.galrator.android.host.Stubs
import app.galrator.android.model.Analysis
import app.galrator.android.model.Chapter
import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import app.galrator.android.model.Podcast
import app.galrator.android.model.Scripture
import app.galrator.android.model.ScriptureRef
import app.galrator.android.model.Segment
import app.galrator.android.ui.shortDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Issue 7: the episode screen, the episode rows of Home, picking, Downloads and playlists. */
class EpisodesTest : AppTest() {
    // My Feed keeps each show's newest three by default: these shows list all of theirs.
    @org.junit.Before
    fun allEpisodes() = app.settings.update { it.copy(feedLimit = -1) }

    /**
     * Read once per test, so every pubDate in the feeds and every date the screen shows come from
     * the same instant.
     */
    private val now = System.currentTimeMillis()

    /** A feed of [titles], newest first a day apart, each 30 min long with a link in its notes. */
    private fun rss(show: String, titles: List<String>, base: String): String {
        // Locale.US keeps day and month names in the English form an RSS pubDate uses, whatever
        // the machine's locale.
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        // Item i is dated (i + 1) days before now, so for titles A, B the first is a day old and
        // the second two, newest first. The slug is both the guid and the audio file name: "Quiet
        // Rivers" gives quiet-rivers and plays from quiet-rivers.mp3.
        val items = titles.mapIndexed { i, t ->
            val slug = t.lowercase().replace(' ', '-')
            "<item><title>$t</title><guid>$slug</guid><pubDate>${date.format(now - (i + 1) * 86_400_000L)}</pubDate>" +
                "<itunes:duration>30:00</itunes:duration><enclosure url=\"$base/$slug.mp3\" type=\"audio/mpeg\"/>" +
                "<description>Notes at https://example.com/$slug today.</description></item>"
        }.joinToString("")
        // The itunes namespace has to be declared for the itunes:duration element that gives each
        // episode its 30 min length.
        return "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>$show</title>$items</channel></rss>"
    }

    /** Serves the feed at [path] and follows it through the library; its episodes are edited (done). */
    private fun follow(path: String, show: String, vararg titles: String): Podcast {
        // Feeds live under /episodes, so putting a new feed at the same path, as the
        // playlist-route test does, changes what a refresh reads.
        val url = Stubs.feeds.put("/episodes$path", rss(show, titles.toList(), Stubs.feeds.base))
        // Subscribes without the Add screen, so each test starts with the show already followed.
        val podcast = runBlocking { app.lib.subscribe(url, false, null) }
        // Marks every episode in the library done, not only this show's, so a second follow marks
        // the first show's episodes again.
        app.lib.edit { d -> d.copy(episodes = d.episodes.mapValues { it.value.copy(state = EditState("done")) }) }
        return podcast
    }

    /**
     * Searches all shows by title; single throws when no episode or more than one has it, so
     * titles must differ across a test's feeds.
     */
    private fun ep(title: String): Episode = app.lib.data.episodes.values.single { it.title == title }

    /** Downloads [title] as the downloader leaves it: a file under episodesDir, named by localFile. */
    private fun download(title: String, bytes: Int): File {
        // The file holds zeros of the given size; the Downloads test expects 2 MB and 7 MB from
        // its sizes of 2,000,000 and 5,000,000 bytes.
        val file = File(app.lib.episodesDir, ep(title).id + ".mp3").apply { writeBytes(ByteArray(bytes)) }
        // Stores the path on the episode, as the downloader does, so the screens treat it as
        // downloaded.
        app.lib.updateEpisode(ep(title).id) { it.copy(localFile = file.path) }
        return file
    }

    /** The node matching [what] on the line of the row titled [title]. */
    private fun beside(title: String, what: SemanticsMatcher): SemanticsNodeInteraction {
        // Takes the title node's bounds as the row's line; fetchSemanticsNode fails if the title
        // is missing or matches more than one node.
        val row = compose.onNodeWithText(title).fetchSemanticsNode()
        val lines = row.positionInRoot.y..row.positionInRoot.y + row.size.height
        // Keeps nodes whose centre falls within that span, so a switch or button on the same line
        // is found though it is not a child of the title; the first in tree order wins.
        return compose.onAllNodes(what).filter(SemanticsMatcher("beside $title") { it.boundsInRoot.center.y in lines }).onFirst()
    }

    /** Uncovers the actions of the row titled [title], as a swipe does, and taps the one labelled [label]. */
    @OptIn(ExperimentalTestApi::class)
    private fun rowAction(title: String, label: String) {
        // The custom accessibility action stands in for the swipe and uncovers the same actions
        // without a gesture.
        compose.onNodeWithText(title).performCustomAccessibilityActionWithLabel("Actions for $title")
        settle()
        // Searching only on the row's line keeps a label that other rows also show from matching
        // the wrong row.
        beside(title, hasText(label)).performClick()
        settle()
    }

    /** Long-presses the first of [titles] and taps the others: picked. */
    private fun pick(vararg titles: String) {
        // The long press starts picking; after it a plain tap adds a row, so every title after the
        // first is tapped.
        compose.onNodeWithText(titles.first()).performTouchInput { longClick() }
        settle()
        titles.drop(1).forEach { tap(it) }
        // The count confirms every title was picked: three titles give "3 picked".
        compose.onNodeWithText("${titles.size} picked").assertExists()
    }

    /** The button of the bar over a list while picking. */
    private fun pickAction(label: String) {
        // isSelectable tells the bar's button apart from other nodes with the same text.
        compose.onNode(hasText(label) and isSelectable()).performClick()
        settle()
    }

    private fun expire() {
        // Nine seconds lets a message with Undo run out, so the action it held back goes ahead, as
        // the later file checks show.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        settle()
    }

    @Test
    fun episodeScreenShowsItsPartsAndOpensShowNotesLinks() {
        val show = follow("/calm.xml", "Calm Hour", "Quiet Rivers")
        val id = ep("Quiet Rivers").id
        // With the scripture rule on, the saved Psalm reference is listed on the screen.
        app.lib.updateRules(show.id) { it.copy(scripture = true) }
        app.lib.saveAnalysis(
            Analysis(
                id, duration = 1800.0, summary = "Three rivers, walked slowly.",
                segments = listOf(Segment("s1", 60.0, 120.0, "ad", "Sponsor read")),
                chapters = listOf(Chapter(0.0, "Opening", "ai"), Chapter(600.0, "The Thames", "ai")),
                scripture = Scripture(listOf(ScriptureRef(300.0, 330.0, "Psalm 23", "The Lord is my shepherd", "KJV"))),
            ),
        )
        // cuts = 1 and chapters = 2 feed the status line; the saved segment runs 60 to 120 s,
        // which matches its "Saves 1 min".
        app.lib.updateEpisode(id) { it.copy(state = EditState("done", cuts = 1, chapters = 2)) }
        open()
        tap("My Feed")
        tap("Quiet Rivers")

        // Show, date and summary are joined by plain " · " separators; only the summary's own
        // words are held together by no-break spaces.
        val status = listOf("Calm Hour", shortDate(ep("Quiet Rivers").pubDate), "Saves 1 min · 1 cut · 2 chapters · 30 min".replace(' ', '\u00a0'))
        compose.onNodeWithText(status.joinToString(" · ")).assertExists()
        listOf("Quiet Rivers", "Three rivers, walked slowly.", "Sponsor read", "Psalm 23 · KJV", "The Thames").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // Position 600 of 1800 s leaves 1200 s, shown as 20 min left.
        app.lib.updateEpisode(id) { it.copy(position = 600.0) }
        settle()
        compose.onNodeWithText("20\u00a0min\u00a0left", substring = true).assertExists()

        // The notes link is a clickable child of the notes text; clicking it starts a VIEW
        // activity, which the shadow application records instead of opening a browser.
        compose.onNodeWithText("https://example.com/quiet-rivers", substring = true).performScrollTo()
            .onChildren().filterToOne(hasClickAction()).performClick()
        val opened = Shadows.shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/quiet-rivers", opened.dataString)
    }

    @Test
    fun episodeScreenSwitchesCutsAndChaptersAndTurnsAllChaptersOn() {
        follow("/trains.xml", "Slow Radio", "Night Trains")
        val id = ep("Night Trains").id
        app.lib.saveAnalysis(
            Analysis(
                id, duration = 1800.0, segments = listOf(Segment("s1", 60.0, 120.0, "ad", "Sponsor read")),
                chapters = listOf(Chapter(0.0, "Boarding", "ai"), Chapter(600.0, "The Sleeper", "ai")),
            ),
        )
        open()
        tap("My Feed")
        tap("Night Trains")
        // Tapping the segment turns its cut off: the saved segment and the episode's cut count
        // both show none.
        tap("Sponsor read")
        assertEquals(false, app.lib.analysis(id)!!.segments.single().cut)
        assertEquals(0, ep("Night Trains").state.cuts)

        compose.onNodeWithText("The Sleeper").performScrollTo()
        // The switch on the chapter's line turns that chapter off, which the analysis records by
        // its start, 600.0.
        beside("The Sleeper", isToggleable()).performClick()
        settle()
        beside("The Sleeper", isToggleable()).assertIsOff()
        assertEquals(listOf(600.0), app.lib.analysis(id)!!.disabledChapterStarts)
        // The header's menu shows once the screen has read the analysis again, off the main thread.
        until { compose.onAllNodesWithContentDescription("More").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("More").performClick()
        // The menu's action clears every disabled start, turning both chapters back on.
        tap("All chapters on")
        compose.onNodeWithText("All chapters on.").assertExists()
        assertEquals(emptyList<Double>(), app.lib.analysis(id)!!.disabledChapterStarts)
    }

    @Test
    fun rowsMarkPlayedAndUnplayedAndDeleteWithUndo() {
        follow("/tide.xml", "Tide Talk", "Morning Tide", "Evening Tide")
        val file = download("Evening Tide", 1000)
        open()
        tap("My Feed")
        // Marking played takes the row out of My Feed, as the next checks show.
        rowAction("Morning Tide", "Played")
        compose.onNodeWithText("Marked played.").assertExists()
        assertTrue(ep("Morning Tide").played)
        compose.onNodeWithText("Morning Tide").assertDoesNotExist()

        tap("Shows")
        compose.onNodeWithContentDescription("Tide Talk").performClick()
        settle()
        // The show's own list still has the played episode, where it can be marked unplayed.
        rowAction("Morning Tide", "Mark unplayed")
        assertFalse(ep("Morning Tide").played)
        Espresso.pressBack()
        expire() // a message with Undo holds the bar until it ends; the next one waits behind it
        tap("My Feed")

        // Delete waits behind its Undo message; taking Undo brings the row back and leaves the
        // file in place.
        rowAction("Evening Tide", "Delete")
        compose.onNodeWithText("Episode deleted").assertExists()
        tap("Undo")
        compose.onNodeWithText("Evening Tide").assertExists()
        assertTrue(file.exists())

        // Left alone this time, the delete goes ahead once the message expires: the file is
        // removed and the episode kept but dismissed.
        compose.onNodeWithText("Evening Tide").performTouchInput { swipeLeft() } // swiped away: deleted
        settle()
        compose.onNodeWithText("Episode deleted").assertExists()
        expire()
        assertFalse(file.exists())
        assertTrue(ep("Evening Tide").dismissed)
        compose.onNodeWithText("Evening Tide").assertDoesNotExist()
    }

    @Test
    fun pickedEpisodesArePlayedWithUndoAndDeletedTogether() {
        follow("/field.xml", "Field Notes", "Larks", "Owls", "Wrens", "Rooks")
        open()
        tap("My Feed")
        pick("Larks", "Owls", "Wrens")
        pickAction("Played")
        // One message covers all three rows, and its Undo reverts all three together.
        compose.onNodeWithText("Marked 3 played.").assertExists()
        assertTrue(listOf("Larks", "Owls", "Wrens").all { ep(it).played })
        tap("Undo")
        assertTrue(listOf("Larks", "Owls", "Wrens", "Rooks").none { ep(it).played })

        pick("Owls", "Rooks")
        pickAction("Delete")
        compose.onNodeWithText("2 episodes deleted").assertExists()
        compose.onNodeWithText("Undo").assertExists()
        expire()
        // Only the two picked rows, Owls and Rooks, are dismissed; Larks and Wrens keep their
        // state.
        assertEquals(listOf(true, false, true, false), listOf("Owls", "Larks", "Rooks", "Wrens").map { ep(it).dismissed })
    }

    @Test
    fun downloadsListSizesAndRemoveDownloadFreesTheFile() {
        follow("/kept.xml", "Kept Things", "Old Maps", "New Maps", "No Maps")
        val old = download("Old Maps", 2_000_000)
        download("New Maps", 5_000_000)
        open()
        compose.onNodeWithContentDescription("Settings").performClick()
        listOf("Display", "Hidden tabs", "Downloads").forEach { tap(it) }
        // 2,000,000 plus 5,000,000 bytes give 7 MB; No Maps has no file, so it is not listed.
        compose.onNodeWithText("2 downloaded \u00b7 7 MB").assertExists()
        compose.onNodeWithText("2 MB", substring = true).assertExists()
        compose.onNodeWithText("No Maps").assertDoesNotExist()

        // The row leaves the list at once, but the file stays until the message expires, so Undo
        // can restore it.
        rowAction("Old Maps", "Remove download")
        compose.onNodeWithText("Old Maps").assertDoesNotExist()
        tap("Undo")
        compose.onNodeWithText("Old Maps").assertExists()
        assertTrue(old.exists())
        rowAction("Old Maps", "Remove download")
        expire()
        assertFalse(old.exists())
        // Once removed, the episode no longer points at a file and the list counts one download.
        assertEquals(null, ep("Old Maps").localFile)
        compose.onNodeWithText("1 downloaded \u00b7 5 MB").assertExists()
    }

    @Test
    fun playlistFromPickedEpisodesPlaysFirstUnplayedWithTheRestUpNext() {
        follow("/walks.xml", "Long Walks", "Hills", "Moors", "Fens")
        open()
        tap("My Feed")
        pick("Hills", "Moors")
        pickAction("Playlist")
        compose.onNode(hasSetTextAction()).performTextInput("Evening")
        tap("Create playlist")
        compose.onNodeWithText("Added to Evening.").assertExists()
        expire()
        pick("Fens")
        pickAction("Playlist")
        tap("Evening")
        compose.onNodeWithText("Added to Evening.").assertExists()
        // The playlist keeps the order of adding: the first pick's two, then Fens.
        assertEquals(listOf("Hills", "Moors", "Fens").map { ep(it).id }, app.lib.data.playlists.single().episodeIds)

        tap("Playlists")
        tap("Evening")
        // With Hills played, Play starts Moors, the first unplayed, and only Fens is left for up
        // next.
        rowAction("Hills", "Played")
        assertTrue(ep("Hills").played)
        tap("Play")
        assertEquals(ep("Moors").id, app.player.ui.value.episodeId)
        assertEquals(listOf(ep("Fens").id), app.lib.data.upNext)
    }

    @Test
    fun showRoutedToPlaylistSendsItsNextNewEpisodeThere() {
        follow("/sea.xml", "Sea Hour", "Crabs")
        val show = follow("/birds.xml", "Bird Hour", "Gulls")
        open()
        tap("My Feed")
        pick("Crabs")
        pickAction("Playlist")
        compose.onNode(hasSetTextAction()).performTextInput("Shore")
        tap("Create playlist")
        expire()
        tap("Playlists")
        tap("Shore")
        // Tapping the show on the playlist's screen routes it to Shore, stored against the show's
        // id.
        tap("Bird Hour")
        compose.onNodeWithText("Added to Shore.").assertExists()
        assertEquals(app.lib.data.playlists.single().id, app.lib.playlistRoutes.value[show.id])

        // Terns becomes the newest item; Gulls is already known, so the refresh counts one new
        // episode.
        Stubs.feeds.put("/episodes/birds.xml", rss("Bird Hour", listOf("Terns", "Gulls"), Stubs.feeds.base))
        assertEquals(1, runBlocking { app.lib.refresh(show.id) }.new)
        settle()
        // Routing added Gulls, the show's episode at the time, after Crabs, and the refresh
        // appends Terns.
        assertEquals(listOf("Crabs", "Gulls", "Terns").map { ep(it).id }, app.lib.data.playlists.single().episodeIds)
        compose.onNodeWithText("Terns").assertExists()
    }
}
