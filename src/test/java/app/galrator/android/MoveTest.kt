package app.galrator.android

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ProviderInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.galrator.android.model.Episode
import app.galrator.android.model.Library
import app.galrator.android.model.LibraryData
import app.galrator.android.model.Podcast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

/**
 * The move between installs. Robolectric hosts one package, so the install that holds the library
 * is a data folder of its own whose MoveProvider the test registers, as Android would for the other
 * package, and this install starts in the state GalratorApp decides for the other package id.
 */
class MoveTest : AppTest() {
    // The move resumes on the main thread after its copy, as on a device.
    override fun effectContext() = kotlinx.coroutines.Dispatchers.Main

    private val other by lazy { File(app.dataDir.parentFile, "other-install") }

    private fun otherInstall(): Episode {
        val files = File(other, "files").apply { deleteRecursively(); mkdirs() }
        val audio = File(files, "episodes/e1.mp3").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300_000) { 7 }) }
        val show = Podcast("p1", "http://127.0.0.1/feed.xml", "Moved Show")
        val episode = Episode(id = "e1", podcastId = "p1", guid = "g1", title = "Moved Episode", pubDate = 1L,
            audioUrl = "http://127.0.0.1/e1.mp3", position = 95.0, localFile = audio.path)
        File(files, "library.json").writeText(Library.json.encodeToString(LibraryData.serializer(),
            LibraryData(listOf(show), mapOf("e1" to episode))))
        File(other, "shared_prefs/settings.xml").apply { parentFile!!.mkdirs(); writeText("<map><int name=\"skipBack\" value=\"45\" /></map>") }
        val context = object : ContextWrapper(app) {
            override fun getDataDir() = other
            override fun getFilesDir() = files
            override fun getNoBackupFilesDir() = File(other, "no_backup")
        }
        val provider = MoveProvider()
        provider.attachInfo(context, ProviderInfo().apply { authority = MoveProvider.AUTHORITY; exported = true })
        ShadowContentResolver.registerProviderInternal(MoveProvider.AUTHORITY, provider)
        // This install already started once (Robolectric starts the app before the test): its
        // empty library is written now, not over the one the move brings.
        app.lib.saveNow()
        return episode
    }

    @Test
    fun movingInCopiesTheLibraryAndTheOtherInstallShowsMovedOut() {
        val moved = otherInstall()
        Move.state = Move.State.MOVING_IN
        open()
        until(20_000) { app.lib.episode(moved.id) != null }
        settle()
        val episode = app.lib.episode(moved.id)!!
        assertEquals(95.0, episode.position, 0.01)
        assertEquals(File(app.filesDir, "episodes/e1.mp3").path, episode.localFile)
        assertEquals(300_000L, File(episode.localFile!!).length())
        // The other install is marked, and on its next start shows where the library went.
        assertEquals(app.packageName, File(other, "files/moved-out").readText())
        File(app.filesDir, "moved-out").writeText(File(other, "files/moved-out").readText())
        Move.state = Move.State.MOVED_OUT
        scenario.recreate()
        settle()
        compose.onNodeWithText("Your library has moved").assertExists()
        compose.onNodeWithText("Open the new one").assertExists()
    }

    @Test
    fun aFailedCopyShowsTheMessageAndCanBeTriedAgain() {
        otherInstall()
        val audio = File(other, "files/episodes/e1.mp3")
        val kept = audio.readBytes()
        // Listed with the rest, then gone when it is read, the first time.
        var first = true
        ShadowContentResolver.registerProviderInternal(MoveProvider.AUTHORITY, object : MoveProvider() {
            init { attachInfo(object : ContextWrapper(app) { override fun getDataDir() = other; override fun getFilesDir() = File(other, "files"); override fun getNoBackupFilesDir() = File(other, "no_backup") }, ProviderInfo().apply { authority = MoveProvider.AUTHORITY }) }
            override fun openFile(uri: android.net.Uri, mode: String) = if (audio.exists()) super.openFile(uri, mode) else throw java.io.FileNotFoundException("e1.mp3 is missing")
            override fun call(method: String, arg: String?, extras: android.os.Bundle?) = super.call(method, arg, extras).also { if (method == "list" && first) { first = false; audio.delete() } }
        })
        Move.state = Move.State.MOVING_IN
        open()
        waitFor("Try again", false)
        compose.onNodeWithText("e1.mp3 is missing", substring = true).assertExists()
        assertTrue(!File(app.filesDir, "library.json").exists() || app.lib.episode("e1") == null)
        audio.writeBytes(kept)
        compose.onNodeWithText("Try again").performClick()
        until(20_000) { app.lib.episode("e1") != null }
    }

    @Test
    fun aDeclinedMoveStartsTheAppAndAMovedOutInstallOffersItsUninstall() {
        // The other install's provider gives nothing: the move fails.
        ShadowContentResolver.registerProviderInternal(MoveProvider.AUTHORITY, object : MoveProvider() {
            override fun call(method: String, arg: String?, extras: android.os.Bundle?): android.os.Bundle? = null
        })
        Move.state = Move.State.MOVING_IN
        open()
        waitFor("Try again", false)
        tap("Start without it")
        assertTrue(File(app.filesDir, "move-skipped").exists())
        // A first start: Welcome over Home.
        waitFor("A calm podcast player")
        back()
        compose.onNodeWithText("My Feed").assertExists()
        scenario.close()
        open()
        compose.onNodeWithText("My Feed").assertExists()

        File(app.filesDir, "moved-out").writeText("app.galrator.other")
        Move.state = Move.State.MOVED_OUT
        scenario.recreate()
        settle()
        tap("Remove this one")
        scenario.onActivity { activity ->
            val sent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_DELETE, sent.action)
            assertEquals("package:" + app.packageName, sent.dataString)
        }
    }
}
