/*
 * Tests Library directly, with compose.waitUntil used only to poll for files written in the
 * background. restart stands in for a new process: it clears the in-memory problem lines and
 * ChatGPT session, then reruns app.onCreate, so anything that survives must have come from files.
 * The episode and put helpers build data without feeds: put replaces all podcasts and episodes
 * through lib.edit. Each test then checks one part of the library: persistence, key sealing, crash
 * logging, feed sorting, the page views, or parked shows.
 */
package app.galrator.android

import app.galrator.android.edit.ChatGPT
import app.galrator.android.host.Stubs
import app.galrator.android.model.Analysis
import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import app.galrator.android.model.Line
import app.galrator.android.model.Playlist
import app.galrator.android.model.Podcast
import app.galrator.android.model.Problems
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryTest : AppTest() {
    /**
     * A getter rather than a stored value, so after restart it returns the library that onCreate
     * built, not the old one.
     */
    private val lib get() = GalratorApp.lib
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L

    /** The next start of the process: the app's memory is gone, its files stay. */
    private fun restart() {
        // Cleared under the list's own lock, the same lock the crash test reads it under.
        synchronized(Problems.lines) { Problems.lines.clear() }
        ChatGPT.session.value = null
        app.onCreate()
    }

    /**
     * The title defaults to the id; the guid and audio URL are derived from it.
     */
    private fun episode(id: String, show: String, pubDate: Long, title: String = id) =
        Episode(id, show, "g-$id", title, pubDate, "https://example.org/$id.mp3")

    private fun put(shows: List<Podcast>, vararg episodes: Episode) =
        lib.edit { it.copy(podcasts = shows, episodes = episodes.associateBy { e -> e.id }) }

    @Test
    fun theLibraryAndSnipsSurviveARestart() {
        val url = Stubs.feeds.put("/library/show.xml", """<rss><channel><title>Kept Show</title>
            <item><title>One</title><guid>1</guid><pubDate>Mon, 01 Apr 2024 10:00:00 GMT</pubDate><enclosure url="https://example.org/1.mp3"/></item>
            <item><title>Two</title><guid>2</guid><pubDate>Tue, 02 Apr 2024 10:00:00 GMT</pubDate><enclosure url="https://example.org/2.mp3"/></item>
            </channel></rss>""")
        val show = runBlocking { lib.subscribe(url, false, null) }
        // Sorting by title gives "One" before "Two", which fixes which episode is one and which is
        // two.
        val (one, two) = lib.episodes(show.id).sortedBy { it.title }
        val audio = File(lib.episodesDir, "one.mp3").apply { writeText("audio") }
        lib.updateEpisode(one.id) { it.copy(position = 42.5, localFile = audio.path) }
        lib.markPlayed(two.id, true)
        // Puts one on Up Next, which upNext is checked for after the restart.
        lib.edit(UpNextChange(one, 1))
        lib.edit { Playlist("p1", "Later", listOf(two.id)).invoke(it) }
        // Routes the show's new episodes to playlist p1; playlistRoutes is checked after the
        // restart.
        lib.routeShow(show.id, "p1")
        val analysis = Analysis(one.id, audio.path, 60.0, listOf(Line(0.0, 2.0, "Hello there")))
        lib.saveAnalysis(analysis)
        Actions.saveSnip(0.0, 2.0, one.id, "Hello there", null)
        // Snapshots taken before saving, to compare with what comes back.
        val saved = lib.data
        val snips = GalratorApp.snips.all.value
        lib.saveNow()
        // The analysis and routes files are written in the background, so the test polls for both
        // files before restarting.
        compose.waitUntil(10_000) { File(lib.analysisDir, "${one.id}.json").exists() && File(lib.dir, "routes.json").exists() }

        restart()
        val back = GalratorApp.lib.data
        // The whole LibraryData must match, not just the fields checked one by one below.
        assertEquals(saved, back)
        assertTrue(back.podcasts.single().followed)
        assertEquals(42.5, back.episodes[one.id]!!.position, 0.0)
        assertTrue(back.episodes[two.id]!!.played)
        assertEquals(listOf(one.id), back.upNext)
        assertEquals(mapOf(show.id to "p1"), GalratorApp.lib.playlistRoutes.value)
        assertEquals(analysis, GalratorApp.lib.analysis(one.id))
        assertEquals(snips, GalratorApp.snips.all.value)
        assertEquals("Hello there", GalratorApp.snips.all.value.single().quote)
    }

    @Test
    fun sealedKeysOpenAfterARestartAndAreNeverStoredPlain() {
        val groq = "gsk_sealed_0123456789"
        val gemini = "AIza_older_plain_key_42"
        val token = "access-token-0123456789"
        // Set through settings.update, the path that stores the key sealed.
        app.settings.update { it.copy(groqKey = groq) }
        // Stored by a version from before sealing: plain text, to be migrated at the next start.
        app.settings.p.edit().putString("geminiKey", gemini).commit()
        // A session file holding the token in plain JSON.
        ChatGPT.file.writeText("""{"clientId":"c","accessToken":"$token","refreshToken":"refresh-0123456789","expiresAt":1,"scope":"s"}""")

        restart()
        assertEquals(groq, app.settings.v.groqKey)
        assertEquals(gemini, app.settings.v.geminiKey)
        assertEquals(token, ChatGPT.session.value?.accessToken)
        val prefs = File(app.dataDir, "shared_prefs/settings.xml")
        // Waits until settings.xml still has a geminiKey entry but no longer the plain value,
        // which shows the key was rewritten sealed.
        compose.waitUntil(10_000) { prefs.readText().let { "geminiKey" in it && gemini !in it } }
        assertFalse(prefs.readText().contains(groq))
        assertFalse(ChatGPT.file.readText().contains(token))
    }

    @Test
    fun aCrashIsLoggedRedactedAndComesBackAtTheNextStart() {
        val key = "gsk_crash_0123456789"
        app.settings.update { it.copy(groqKey = key) }
        // The thread throws uncaught; join waits for it to end so the crash handler has written
        // the log before it is read.
        Thread { throw IllegalStateException("boom with $key") }.apply { name = "Worker"; start(); join() }
        val log = File(app.filesDir, "problems.log").readText()
        // The line carries the thread name and exception class, and the key is replaced by [key].
        assertTrue(log, log.contains("Crash (Worker): IllegalStateException: boom with [key]"))
        assertFalse(log.contains(key))

        restart()
        // After a restart, Problems.lines is filled again from the log.
        assertTrue(synchronized(Problems.lines) { Problems.lines.any { "boom with [key]" in it } })
    }

    @Test
    fun theFeedSortsByEachChoice() {
        // Worked data. pubDates are a 1, b 3, c 2. Last played is a 30, c 50, b unset. Remaining
        // is a 100−10=90, c 60−50=10, b has no duration. Show titles are "Zeta" for a and "alpha"
        // for b and c.
        val a = episode("a", "z", 1L, "a").copy(lastPlayedAt = 30L, duration = 100.0, position = 10.0)
        val b = episode("b", "l", 3L, "b")
        val c = episode("c", "l", 2L, "a2").copy(lastPlayedAt = 50L, duration = 60.0, position = 50.0)
        put(listOf(Podcast("z", "https://example.org/z", "Zeta"), Podcast("l", "https://example.org/l", "alpha")), a, b, c)
        fun order(sort: String) = lib.sortFeed(sort, listOf(a, b, c)).joinToString("") { it.id }
        assertEquals("bca", order("newest"))
        assertEquals("acb", order("oldest"))
        // By last played, c (50) comes before a (30), and b, never played, comes last.
        assertEquals("cab", order("lastPlayed"))
        assertEquals("cab", order("remaining"))
        // alpha's episodes c and b come before Zeta's a, so show titles compare without case; by
        // plain char order, "Zeta" would sort first.
        assertEquals("cba", order("show"))
    }

    @Test
    fun theViewsHoldWhatEachPageShows() {
        val now = System.currentTimeMillis()
        val file = File(lib.episodesDir, "stored.mp3").apply { writeText("abc") }
        val done = EditState(kind = "done")
        // heard is played and rude is explicit. stored is thirty days old and neither done nor
        // requested, but it is the only one with a file.
        put(listOf(Podcast("s", "https://example.org/s", "Show")),
            episode("ready", "s", now - day).copy(state = done),
            episode("started", "s", now - 2 * day).copy(editRequested = true, position = 30.0),
            episode("heard", "s", now - day).copy(state = done, played = true),
            episode("stored", "s", now - 30 * day).copy(localFile = file.path),
            episode("rude", "s", now - day).copy(state = done, explicit = true))
        val views = lib.views()
        // ready (done) and started (requested) are the only two on My Feed and New.
        assertEquals(listOf("ready", "started"), views.myFeed.map { it.id })
        assertEquals(listOf("ready", "started"), views.newReleases.map { it.id })
        assertEquals(listOf("stored"), views.downloads.map { it.id })
        // started is the one episode with a position.
        assertEquals(listOf("started"), views.inProgress.map { it.id })
        // The size is the file's length: "abc" is 3 bytes.
        assertEquals(3L, views.downloadSizes["stored"])
    }

    @Test
    fun parkedShowsAndEpisodesWaitForTheirUndo() {
        val done = EditState(kind = "done")
        val keptFile = File(lib.episodesDir, "kept.mp3").apply { writeText("k") }
        val looseFile = File(lib.episodesDir, "loose.mp3").apply { writeText("l") }
        put(listOf(Podcast("s", "https://example.org/s", "Leaving"), Podcast("t", "https://example.org/t", "Staying")),
            episode("kept", "s", 2L).copy(state = done, localFile = keptFile.path),
            episode("loose", "s", 1L).copy(editRequested = true, localFile = looseFile.path),
            episode("asked", "t", 1L).copy(editRequested = true))

        // Before hiding, My Feed holds all three episodes: done or requested, from both shows.
        assertEquals(listOf("kept", "loose", "asked"), lib.myFeed().map { it.id })
        lib.hiddenShows.value = setOf("s")
        assertEquals(listOf("t"), lib.shows().map { it.id })
        // With s hidden, its finished episode kept stays on My Feed, while loose, only requested,
        // drops off.
        assertEquals(listOf("kept", "asked"), lib.myFeed().map { it.id })
        // Runnable holds requested, unfinished episodes of shows that are not hidden: here only
        // asked.
        assertEquals(listOf("asked"), lib.runnable().map { it.id })
        lib.awaitingUndo += "asked"
        // An episode awaiting undo is not runnable either.
        assertEquals(emptyList<Episode>(), lib.runnable())

        // Unsubscribing s clears it from hiddenShows and unfollows it. It deletes loose and its
        // file and keeps the finished kept with its file.
        lib.unsubscribe("s")
        assertEquals(emptySet<String>(), lib.hiddenShows.value)
        assertFalse(lib.podcast("s")!!.followed)
        assertEquals(setOf("kept", "asked"), lib.data.episodes.keys)
        assertTrue(keptFile.exists())
        assertFalse(looseFile.exists())
    }
}
