package app.galrator.android

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import app.galrator.android.edit.SnipExport
import app.galrator.android.host.Stubs
import app.galrator.android.model.Analysis
import app.galrator.android.model.Episode
import app.galrator.android.model.Line
import app.galrator.android.model.Snip
import app.galrator.stubs.FolderDocuments
import app.galrator.stubs.NotionApi
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Snips from the app's start: made from Playing's transcript, titled, listed, edited, deleted and sent out. */
class SnipsTest : AppTest() {
    private val said = listOf(
        "Welcome back to Garden Talk.", "Tomatoes need deep pots and full sun.", "Water them every morning in summer.",
        "Basil grows well beside them.", "That is all for today.",
    )

    /** From the app's start: follows [show], whose episode has a transcript (as the transcriber leaves it), and opens its Episode screen. */
    private fun episode(show: String): Episode {
        // A fresh start opens on Welcome, and back lands on Home, as StartTest checks.
        open()
        Espresso.pressBack()
        app.settings.update { it.copy(snipsTab = true) }
        // The show's name is in the feed path and the guid, so each test follows a feed and
        // episode of its own.
        val url = Stubs.feeds.put("/snips-$show/feed.xml", "<rss><channel><title>$show</title><item><title>Balcony tomatoes</title>" +
            "<guid>$show-1</guid><enclosure url=\"${Stubs.feeds.base}/snips-$show/1.mp3\" type=\"audio/mpeg\"/></item></channel></rss>")
        val following = Actions.follow(url)
        // Following is asynchronous: podcast(url) is read only after the job completes, since it
        // could still be null before then, and !! would throw.
        until { following.isCompleted }
        // The file holds 4096 zero bytes; single() holds because the feed has one item.
        val audio = java.io.File(app.filesDir, "$show.mp3").apply { writeBytes(ByteArray(4096)) }
        app.lib.updateEpisode(app.lib.episodes(app.lib.podcast(url)!!.id).single().id) { it.copy(localFile = audio.path) }
        val episode = app.lib.episodes(app.lib.podcast(url)!!.id).single()
        // The duration is 50.0, five lines of 10 seconds each.
        app.lib.saveAnalysis(Analysis(episode.id, null, 50.0, said.mapIndexed { i, text -> Line(i * 10.0, i * 10.0 + 10, text) }))
        // An episodeId extra opens that episode's screen, as StartTest checks.
        scenario.onActivity { it.openFromIntent(Intent().putExtra("episodeId", episode.id)) }
        settle()
        return episode
    }

    /** In Playing's transcript, picks lines [first] to [last] and snips them; Done on SnipEdit saves the snip. */
    private fun snip(first: Int, last: Int): Snip {
        tap("Play with transcript")
        // A long press on line first starts the pick and a tap on line last ends it. For snip(1,
        // 1), the same line is tapped after the long press.
        compose.onNodeWithText(said[first]).performSemanticsAction(SemanticsActions.OnLongClick)
        settle()
        tap(said[last])
        tap("Snip")
        compose.onNodeWithText("Edit snip").assertExists()
        waitFor(said[last]) // the transcript is read off the main thread
        tap("Done")
        // Each test makes at most one snip before this, so the first stored snip is the one just
        // made.
        return GalratorApp.snips.all.value.first()
    }

    /** Back from the screens on top to Home's Snips tab. */
    private fun snipsTab() {
        // fetchSemanticsNodes returns an empty list rather than failing, so the loop presses back
        // until Home's "My Feed" is shown.
        while (compose.onAllNodes(hasText("My Feed")).fetchSemanticsNodes().isEmpty()) {
            back()
        }
        tap("Snips")
    }

    /** From Home to Settings › Snips and the page of [tool]. */
    private fun toolPage(tool: String) {
        // Settings is found by its content description on Home, so callers go to the Snips tab
        // first.
        compose.onNodeWithContentDescription("Settings").performClick()
        settle()
        tap("Snips")
        tap(tool)
    }

    private fun connect(token: String) {
        // onNode needs exactly one match, so the page must show a single text field.
        compose.onNode(hasSetTextAction()).performTextReplacement(token)
        settle()
        tap("Connect")
    }

    /**
     * It is read anew on each use, so fields filled in later (summary, title, sentTo) are seen,
     * unlike the value snip() returned.
     */
    private val snip get() = GalratorApp.snips.all.value.first()

    @Test
    fun aSnipFromTheTranscriptIsTitledByTheAiAndListed() {
        Stubs.gemini.keys += "snip-key"
        episode("Ann")
        app.settings.update { it.copy(geminiKey = "snip-key") }
        val made = snip(1, 2)
        assertEquals("${said[1]} ${said[2]}", made.quote)
        assertEquals(10.0 to 30.0, made.start to made.end)
        // Title and summary arrive after the snip is saved, so the test waits for the summary.
        until { snip.summary.isNotEmpty() }
        assertEquals("Tomatoes Need Deep Pots Full", snip.title)
        assertEquals(said[1], snip.summary)
        // Playing, then the Episode screen, list it; so does the Snips tab.
        Espresso.pressBack()
        waitFor("Tomatoes Need Deep Pots Full")
        snipsTab()
        waitFor("Tomatoes Need Deep Pots Full")
    }

    @Test
    fun aSnipsRangeIsEditedAndADeleteUndone() {
        episode("Bo")
        snip(1, 1)
        snipsTab()
        // No AI is set up: the title is the quote's first words.
        waitFor(said[1])
        tap("Edit")
        waitFor(said[3]) // the transcript is read off the main thread
        tap(said[3])
        tap("Done")
        waitFor("Snip changed.")
        assertEquals(listOf(said[1], said[2], said[3]).joinToString(" ") to 40.0, snip.quote to snip.end)
        // The title follows the new, longer quote and ends in an ellipsis after "Water".
        assertEquals("Tomatoes need deep pots and full sun. Water\u2026", snip.title)
        tap("Delete")
        // Delete removes the snip from the store at once, and Undo brings it back with its edited
        // end of 40.0.
        assertTrue(GalratorApp.snips.all.value.isEmpty())
        tap("Undo")
        assertEquals(40.0, snip.end, 0.0)
        compose.onNodeWithText(snip.title).assertExists()
    }

    @Test
    fun aSnipGoesToNotionAndReadwise() {
        // The workspace answers to token secret_cy and shares one page, in which connecting
        // reports a "CompactCast Snips" database.
        val notion = NotionApi.Workspace().also { Stubs.notion.workspaces["secret_cy"] = it; it.share("Reading notes") }
        val readwise = Stubs.readwise.account("rw_cy")
        Stubs.gemini.keys += "snip-key"
        episode("Cy")
        // With auto-send off, nothing is sent when the snip is made, only when Send is tapped.
        app.settings.update { it.copy(geminiKey = "snip-key", snipAutoSend = false) }
        snip(1, 2)
        until { snip.summary.isNotEmpty() }
        snipsTab()
        toolPage("Notion")
        // A token with no workspace is refused with Notion's 401 message.
        connect("secret_wrong")
        waitFor("Notion 401: API token is invalid.")
        connect("secret_cy")
        waitFor("Connected: CompactCast Snips in Reading notes.")
        snipsTab()
        tap("Send")
        waitFor("Sent to Notion.")
        // The source is show, episode title and the snip's start, 10.0 seconds shown as 0:10.
        val source = "Cy \u00b7 Balcony tomatoes \u00b7 0:10"
        // One row has four cells in this order: title, quote, summary, source.
        assertEquals(listOf(listOf(snip.title, snip.quote, snip.summary, source)), Stubs.notion.rows(notion, "CompactCast Snips"))
        toolPage("Readwise")
        connect("rw_wrong")
        waitFor("Readwise didn't accept that token.")
        connect("rw_cy")
        waitFor("Connected.")
        snipsTab()
        tap("Send")
        waitFor("Sent to Notion, Readwise.")
        // The second Send adds a second Notion row rather than updating the first.
        assertEquals(2, Stubs.notion.rows(notion, "CompactCast Snips").size)
        // Readwise gets the quote as text and the title as note.
        assertEquals(listOf(snip.quote to snip.title), readwise.map { it["text"]!!.jsonPrimitive.content to it["note"]!!.jsonPrimitive.content })
    }

    @Test
    fun obsidianGetsANoteForTheEpisodeInTheChosenFolder() {
        // The provider is registered under its authority so the tree Uri handed back below
        // resolves.
        Robolectric.buildContentProvider(FolderDocuments::class.java).create(FolderDocuments.AUTHORITY)
        // The test reads the note back from this directory, so the tree "Notes/Vault" must end up
        // here.
        val vault = File(app.filesDir.parentFile, "storage/Notes/Vault").apply { mkdirs() }
        episode("Dee")
        snip(1, 1)
        snipsTab()
        toolPage("Obsidian")
        tap("Choose folder")
        // The system's folder picker answers with the folder the user chose.
        scenario.onActivity {
            // The folder picker is the activity the Choose folder tap started for a result.
            val asked = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)
            shadowOf(it).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(FolderDocuments.tree("Notes/Vault")))
        }
        waitFor("Snips will be saved in Notes/Vault.")
        snipsTab()
        tap("Send")
        waitFor("Sent to Obsidian.")
        // The note is named after show and episode: "Dee - Balcony tomatoes.md".
        val note = File(vault, "Dee - Balcony tomatoes.md").readText()
        // The snip is a heading with its title and start time, then the quote as a block quote.
        assertTrue(note, "## ${snip.title} (0:10)\n\n> ${said[1]}\n" in note)
        // Sending again rewrites the episode's note rather than adding a copy.
        tap("Send")
        // Each send adds to sentTo, so two entries mean the second send is done.
        until { snip.sentTo.size == 2 }
        assertEquals(listOf("Dee - Balcony tomatoes.md"), vault.list()!!.toList())
    }

    @Test
    fun autoSendTakesANewSnipToEveryConnectedTool() {
        val notion = NotionApi.Workspace().also { Stubs.notion.workspaces["secret_eve"] = it; it.share("Inbox") }
        val readwise = Stubs.readwise.account("rw_eve")
        episode("Eve")
        // Both tools are connected without the UI; the connect calls are suspend functions, hence
        // runBlocking.
        runBlocking { SnipExport.connectNotion("secret_eve"); SnipExport.connectReadwise("rw_eve") }
        snip(1, 1)
        until { snip.sentTo.size == 2 }
        // Auto-send is left at its default here, and the snip goes to Notion, then Readwise.
        assertEquals(listOf(SnipExport.Tool.Notion, SnipExport.Tool.Readwise), snip.sentTo)
        assertEquals(said[1], readwise.single()["text"]!!.jsonPrimitive.content)
        // Cell 1 of the Notion row is the quote, by the same column order as above.
        assertEquals(said[1], Stubs.notion.rows(notion, "CompactCast Snips").single()[1])
    }
}
