/*
 * Reads the library through MacLink, the content provider at app.galrator.android.maclink, as
 * CompanionComputer does through app.contentResolver. The paths are info, library, item,
 * transcript and audio, each read as bytes; call("progress") writes a position back. The first
 * test seeds two shows, and gives one episode a local audio file, a position and an analysis,
 * before registering the provider. The second test expects a SecurityException.
 */
package app.galrator.android

import app.galrator.android.host.Stubs
import app.galrator.android.model.Analysis
import app.galrator.android.model.Line
import app.galrator.stubs.CompanionComputer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class MacLinkTest : AppTest() {
    /**
     * Builds a feed of numbered items, each 600 s long with its own audio URL and no pubDate.
     */
    private fun feed(name: String, items: Int) = Stubs.feeds.put("/$name.xml", """<rss><channel><title>$name</title>""" +
        (1..items).joinToString("") { """<item><title>$name $it</title><guid>$name-$it</guid><enclosure url="${Stubs.feeds.base}/$name-$it.mp3"/><itunes:duration>600</itunes:duration></item>""" } +
        "</channel></rss>")

    @Test
    fun companionReadsTheLibraryAndReportsProgress() {
        val lib = app.lib
        runBlocking {
            lib.subscribe(feed("Alpha", 2), false, null)
            lib.subscribe(feed("Beta", 1), false, null)
        }
        val episode = lib.episodes(lib.shows().first { it.title == "Alpha" }.id).first()
        // 2048 bytes cycling through every byte value (toByte wraps past 127), so the audio read
        // back can be compared exactly.
        val audio = File(lib.episodesDir, "${episode.id}.mp3").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // Halfway through a 600 s episode with lastPlayedAt 1000, which puts it In progress and is
        // the time a report has to be later than.
        lib.updateEpisode(episode.id) { it.copy(position = 300.0, localFile = audio.path, lastPlayedAt = 1000L) }
        lib.saveAnalysis(Analysis(episodeId = episode.id, fileName = audio.path, duration = 600.0,
            transcript = listOf(Line(0.0, 4.0, "Hello there."), Line(4.0, 9.0, "Welcome back."))))
        Robolectric.setupContentProvider(MacLink::class.java, "app.galrator.android.maclink")
        val mac = CompanionComputer(app.contentResolver, "app.galrator.android.maclink")

        val info = JSONObject(String(mac.read("info")))
        assertEquals(1, info.getInt("protocol"))
        assertEquals("app.galrator.android", info.getString("package"))
        val library = JSONObject(String(mac.read("library")))
        // The first group is In progress, headed by the seeded episode.
        val inProgress = library.getJSONArray("groups").getJSONObject(0)
        assertEquals("In progress", inProgress.getString("title"))
        assertEquals(episode.id, inProgress.getJSONArray("items").getString(0))
        assertEquals(300.0, library.getJSONObject("items").getJSONObject(episode.id).getDouble("position"), 0.01)
        val item = JSONObject(String(mac.read("item/${episode.id}")))
        // The track path is the same one the audio read below uses.
        assertEquals("audio/${episode.id}/0", item.getJSONArray("tracks").getJSONObject(0).getString("path"))
        assertTrue(item.has("speed") && item.has("chapters") && item.has("skips") && item.has("mutes"))
        assertEquals("edit", JSONObject(String(mac.read("transcript/${episode.id}"))).getString("source"))
        // The audio path returns the file's bytes unchanged.
        assertArrayEquals(audio.readBytes(), mac.read("audio/${episode.id}/0"))

        // The report is stamped now, which is later than the phone's last play at 1000, so it is
        // accepted.
        val answer = JSONObject(mac.call("progress", """{"id":"${episode.id}","position":420.0,"at":${System.currentTimeMillis()}}""")!!)
        assertTrue(answer.getBoolean("ok"))
        assertEquals(420.0, lib.episode(episode.id)!!.position, 0.01)
        // An older report than the phone's own last play is refused.
        val older = JSONObject(mac.call("progress", """{"id":"${episode.id}","position":10.0,"at":1}""")!!)
        assertEquals("older", older.getString("error"))
    }

    @Test(expected = SecurityException::class)
    fun aCallerThatIsNotTheShellIsRefused() {
        Robolectric.setupContentProvider(MacLink::class.java, "app.galrator.android.maclink")
        // The same read from any other uid given here must throw.
        CompanionComputer(app.contentResolver, "app.galrator.android.maclink", uid = 10123).read("info")
    }
}
