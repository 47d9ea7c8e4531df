/*
 * Plays real ExoPlayer through the app's UI, on Robolectric's clock. mp3 builds silent audio,
 * optionally after an id3 tag of chapters. follow serves that audio and a feed from Stubs.feeds,
 * subscribes, and returns the episodes newest first. Time moves only through pass, which steps the
 * main looper and the Compose clock together in slices of at most 50 ms and waits for the player
 * thread after each slice; until repeats pass until a condition holds. at reads the position in
 * seconds and near allows less than a second either way. hub is GalratorApp.player, shared across
 * tests, so close releases it.
 */
package app.galrator.android

import android.app.Notification
import android.app.NotificationManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.media3.common.Player
import androidx.test.espresso.Espresso
import app.galrator.android.host.Stubs
import app.galrator.android.model.Analysis
import app.galrator.android.model.Chapter
import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import app.galrator.android.model.Line
import app.galrator.android.model.Segment
import app.galrator.android.model.TimedWord
import app.galrator.android.play.PlaybackService
import app.galrator.android.ui.Feedback
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Playback from the app's start. ExoPlayer runs for real: with no decoder here it plays the MP3
 * on its own clock, which Robolectric's clock drives. The play and ui packages are instrumented
 * so that their System.currentTimeMillis (the sleep timer's clock) is Robolectric's too.
 */
@Config(instrumentedPackages = ["app.galrator.android.play", "app.galrator.android.ui"])
class PlaybackTest : AppTest() {
    /**
     * A getter, since the player is rebuilt when a test starts the app again.
     */
    private val hub get() = GalratorApp.player

    /** Silent MPEG-1 Layer III frames (32 kbps, 32 kHz, mono: 144 bytes, 36 ms each) after [id3]. */
    private fun mp3(seconds: Int, id3: ByteArray = ByteArray(0)): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(id3)
        // Integer division sets the frame count: 120 s gives 3333 frames of 4 + 140 = 144 bytes,
        // 479,952 bytes in all.
        repeat(seconds * 1000 / 36) { out.write(byteArrayOf(-1, -5, 0x18, -64) + ByteArray(140)) }
        return out.toByteArray()
    }

    /** An ID3v2.3 tag with a CHAP frame (and its TIT2 title) per (start ms, title). */
    private fun id3(chapters: List<Pair<Int, String>>): ByteArray {
        // Four big-endian bytes: 25_000 becomes 0, 0, 97, 168.
        fun int(n: Int) = byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())
        // A frame: its four-letter ID, the body size as a plain int, two zero flag bytes, then the
        // body.
        fun frame(id: String, body: ByteArray) = id.toByteArray() + int(body.size) + byteArrayOf(0, 0) + body
        val frames = chapters.mapIndexed { i, (ms, title) ->
            frame("CHAP", "c$i\u0000".toByteArray() + int(ms) + int(ms + 1000) + int(-1) + int(-1) + frame("TIT2", byteArrayOf(0) + title.toByteArray()))
        }.fold(ByteArray(0)) { all, f -> all + f }
        // The size counts only the frames, not the ten-byte header.
        val size = frames.size
        // The tag header is "ID3", version 3.0, no flags, then the size in four 7-bit groups: 200
        // becomes 0, 0, 1, 72.
        return "ID3".toByteArray() + byteArrayOf(3, 0, 0) + byteArrayOf((size shr 21 and 127).toByte(), (size shr 14 and 127).toByte(), (size shr 7 and 127).toByte(), (size and 127).toByte()) + frames
    }

    /** Follows a feed of one item per title, newest first, each [seconds] long; returns its episodes. */
    private fun follow(show: String, titles: List<String>, seconds: Int, audio: ByteArray = mp3(seconds), extra: (Int) -> String = { "" }): List<Episode> {
        // Every item gets its own URL under the show, all serving the same audio.
        val items = titles.mapIndexed { i, t ->
            val url = Stubs.feeds.put("/$show/$i.mp3", audio, "audio/mpeg")
            // Item i is dated i + 1 hours ago, so the first title is the newest.
            val date = java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US)
                .format(java.util.Date(System.currentTimeMillis() - (i + 1) * 3_600_000L))
            "<item><title>$t</title><guid>$show-$i</guid><pubDate>$date</pubDate><enclosure url=\"$url\" type=\"audio/mpeg\"/>" +
                "<itunes:duration>$seconds</itunes:duration>${extra(i)}</item>"
        }
        val feed = Stubs.feeds.put("/$show/feed.xml", "<rss><channel><title>$show</title>${items.joinToString("")}</channel></rss>")
        val podcast = runBlocking { GalratorApp.lib.subscribe(feed, false, null) }
        // Sorting newest first returns the episodes in the order the titles were given.
        return GalratorApp.lib.episodes(podcast.id).sortedByDescending { it.pubDate }
    }

    /** Marks [e] edited and downloaded, as the work service leaves it. */
    private fun edited(e: Episode, seconds: Int) {
        // The file is named by episode id; state "done" plus localFile make the episode count as
        // edited and on disk.
        val file = File(app.filesDir, "${e.id}.mp3").apply { writeBytes(mp3(seconds)) }
        GalratorApp.lib.updateEpisode(e.id) { it.copy(state = EditState("done"), localFile = file.path) }
    }

    /**
     * Lets [ms] of time pass in steps on both clocks, the main looper's and Compose's, each step
     * after the player's own thread has caught up.
     */
    private fun pass(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) {
            // The last step is trimmed so the total is exact: pass(120) steps 50, 50, 20.
            val step = minOf(50, end - SystemClock.uptimeMillis())
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(step)
            // An empty message sent to the player's playback thread; blockUntilDelivered returns
            // once that thread has handled everything queued before it.
            hub.player.createMessage { _, _ -> }.send().blockUntilDelivered()
        }
    }

    /** Lets time pass until [what] holds: at most a minute, of the clock and of real time. */
    private fun until(what: () -> Boolean) {
        // Two bounds: a minute of Robolectric's clock, and a minute of wall time in case the clock
        // stops moving. check throws "timed out" when either runs out.
        val end = SystemClock.uptimeMillis() + 60_000
        val deadline = System.nanoTime() + 60_000_000_000
        while (!what()) {
            check(SystemClock.uptimeMillis() < end && System.nanoTime() < deadline) { "timed out" }
            // Gives the player's real threads a moment before the clock moves on.
            Thread.sleep(5)
            pass(50)
        }
    }

    /**
     * The player's position converted from ms to seconds.
     */
    private val at get() = hub.player.currentPosition / 1000.0

    private fun near(expected: Double, actual: Double) = assertTrue("$actual not near $expected", Math.abs(expected - actual) < 1.0)

    /** Plays [title] from its row in the New list, then opens Playing from the mini player. */
    private fun playFromRow(title: String) {
        open()
        tap("New")
        // The Play button inside the row that carries the title.
        compose.onNode(hasContentDescription("Play") and hasAnyAncestor(hasText(title))).performClick()
        until { hub.player.isPlaying }
        // The mini player row is found by the episode title together with either "Paused" or the
        // show's title, looked up from the playing episode.
        val mini = hasText(title) and (hasText("Paused") or hasText(GalratorApp.lib.podcast(hub.ui.value.episodeId!!.let { GalratorApp.lib.episode(it)!!.podcastId })!!.title))
        compose.onNode(mini).assertExists()
        compose.onNode(hasContentDescription("Pause") and hasAnyAncestor(mini)).performClick()
        settle()
        assertFalse(hub.player.isPlaying)
        // Tapping the paused mini player opens the Playing screen.
        compose.onNodeWithText("Paused").performClick()
        settle()
        compose.onNodeWithContentDescription("Play").performClick() // the Playing screen's
        until { hub.player.isPlaying }
    }

    /** Taps the seek bar at [fraction] of its width and waits for playback to go on from there. */
    private fun seekBar(fraction: Float) {
        // The seek bar is the node with a progress range, and there must be exactly one. The tap
        // lands at the given fraction of its width: 0.75 of a 120 s episode is 90 s.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performTouchInput { click(percentOffset(fraction, 0.5f)) }
        // Waits for the seek to finish buffering.
        until { hub.player.playbackState != Player.STATE_BUFFERING }
    }

    /** The playback service, once a test has let it start. */
    private var service: ServiceController<PlaybackService>? = null

    /** Past the activity, the service and the player go. */
    @After
    override fun close() {
        // The activity closes first, then the service is destroyed, then the shared player is
        // released.
        super.close()
        service?.destroy()
        hub.player.release()
    }

    @Test
    fun playsFromARowAndComesBackAfterARestart() {
        val (e) = follow("Plays", listOf("First talk"), 120)
        playFromRow("First talk")
        // Playing started the service that keeps it going in the background, with its notification.
        service = Robolectric.buildService(PlaybackService::class.java, Shadows.shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The media session wraps the same player the app plays with.
        assertSame(hub.player, PlaybackService.session.player)
        // Back to the app while it plays: the notification is refreshed.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        pass(1000)
        // There is exactly one notification, titled with the episode.
        val notification = Shadows.shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("First talk", notification.extras.getString(Notification.EXTRA_TITLE))
        compose.onNodeWithContentDescription("Back 15 seconds").assertExists()
        pass(20_000)
        val before = at
        // +30 and then −15 leave playback 15 s past the earlier position.
        compose.onNodeWithContentDescription("Forward 30 seconds").performClick()
        settle()
        near(before + 30, at)
        compose.onNodeWithContentDescription("Back 15 seconds").performClick()
        settle()
        near(before + 15, at)
        seekBar(0.75f)
        near(90.0, at)
        compose.onNodeWithContentDescription("Audio").performClick()
        settle()
        // Five taps take the speed from 1.0 to 1.5, which is 0.1 per tap.
        repeat(5) { compose.onNodeWithContentDescription("Increase").performClick() }
        settle()
        assertEquals(1.5f, hub.player.playbackParameters.speed)
        compose.onNode(hasContentDescription("Audio") and hasText("1.5\u00d7")).assertExists()
        val from = at
        Espresso.pressBack()
        pass(4000)
        // 4 s of clock at 1.5× plays 6 s of audio.
        near(from + 6, at)
        // Away from the app, then a new process: the library and the player come back from disk.
        compose.onNodeWithContentDescription("Pause").performClick()
        settle()
        val saved = at
        scenario.close()
        service?.destroy()
        service = null
        // With the activity closed, the service destroyed and the player released, app.start
        // builds everything again from what is on disk.
        hub.player.release()
        app.start() // what GalratorApp.onCreate runs in a new process
        open()
        // Waits until the restored episode is loaded with a known duration before reading its
        // position.
        until { hub.ui.value.episodeId == e.id && hub.player.duration > 0 }
        near(saved, at)
        assertFalse(hub.player.isPlaying)
        compose.onNode(hasText("Paused") and hasText("First talk")).assertExists()
    }

    @Test
    fun sleepTimerFadesAndPausesAndEndOfEpisodeHolds() {
        val (a, b) = follow("Sleeps", listOf("Long night", "Next night"), 360)
        playFromRow("Long night")
        compose.onNodeWithContentDescription("Sleep").performClick()
        settle()
        // A 5-minute timer, which is 300 s.
        compose.onNodeWithText("5 min").performClick()
        settle()
        compose.onNode(hasContentDescription("Sleep") and hasText("5 min")).assertExists()
        // After 280 s it is still playing at full volume, so the fade has not begun.
        pass(280_000)
        assertTrue(hub.player.isPlaying)
        assertEquals(1f, hub.player.volume)
        until { hub.player.volume < 1f }
        assertTrue(hub.player.isPlaying)
        until { !hub.player.isPlaying }
        // The pause lands around the 300 s mark.
        assertTrue(at > 295)
        // After the pause, volume is back to full for the next play.
        assertEquals(1f, hub.player.volume)
        compose.onNode(hasContentDescription("Sleep") and hasText("Off")).assertExists()
        // At the end of the episode: the next one is loaded, not started.
        GalratorApp.lib.edit(UpNextChange(b, 1)) // the episode page's Add to Up Next
        compose.onNodeWithContentDescription("Sleep").performClick()
        settle()
        // Switches the timer to end of episode.
        tap("End of episode")
        compose.onNodeWithContentDescription("Play").performClick()
        // Seeks to 0.99 of 360 s, about 356 s in, so the episode ends soon after.
        seekBar(0.99f)
        until { hub.ui.value.episodeId == b.id }
        // The Up Next episode is loaded but does not play.
        assertFalse(hub.player.playWhenReady)
        assertTrue(GalratorApp.lib.episode(a.id)!!.played)
        compose.onNodeWithText("Up next: Next night").assertExists()
    }

    @Test
    fun endOfEpisodeGoesToUpNextThenTheFeedThenFinishes() {
        val (a, b, c) = follow("Ends", listOf("Part one", "Part two", "Part three"), 10)
        // All three are made edited and on disk.
        listOf(a, b, c).forEach { edited(it, 10) }
        GalratorApp.settings.update { it.copy(continuousPlayback = true) } // Settings › Playback; off on a fresh install
        open()
        compose.onNode(hasContentDescription("Play") and hasAnyAncestor(hasText("Part one"))).performClick()
        until { hub.player.isPlaying }
        // Part three is put on Up Next while Part one plays.
        GalratorApp.lib.edit(UpNextChange(c, 1)) // the episode page's Add to Up Next
        pass(10_000)
        // When Part one ends, Up Next (Part three) plays before the feed's next episode.
        until { hub.ui.value.episodeId == c.id && hub.player.isPlaying }
        assertTrue(GalratorApp.lib.episode(a.id)!!.played)
        compose.onNodeWithText("Playing next: Part three").assertExists()
        pass(10_000)
        // Then the feed order continues with Part two.
        until { hub.ui.value.episodeId == b.id && hub.player.isPlaying }
        compose.onNodeWithText("Playing next: Part two").assertExists()
        pass(10_000)
        // With nothing left after Part two, no episode is current and Finished. shows.
        until { hub.ui.value.episodeId == null }
        compose.onNodeWithText("Finished.").assertExists()
        assertTrue(listOf(a, b, c).all { GalratorApp.lib.episode(it.id)!!.played })
    }

    @Test
    fun cutsAreSkippedUnlessTurnedOffAndCleanListeningMutesSwearing() {
        val (e) = follow("Cuts", listOf("Sponsored talk"), 60)
        // The muted word spans 20.5 to 21.0 s.
        val words = listOf(TimedWord(20.0, 20.5, "well"), TimedWord(20.5, 21.0, "shit"), TimedWord(21.0, 21.5, "happens"))
        // An ad cut from 5 to 15 s.
        GalratorApp.lib.saveAnalysis(Analysis(e.id, segments = listOf(Segment("ad1", 5.0, 15.0, "ad", "Mattress sale")), wordTimings = words))
        playFromRow("Sponsored talk")
        pass(6000)
        // Playback reaches 5 s, jumps to 15 and plays on about a second: 16.
        near(16.0, at)
        compose.onNodeWithContentDescription("More").performClick()
        settle()
        tap("Clean listening")
        Espresso.pressBack()
        until { at >= 20.6 }
        // At 20.6 s the swear word is playing, and volume is 0.
        assertEquals(0f, hub.player.volume)
        until { at >= 21.1 }
        assertEquals(1f, hub.player.volume)
        compose.onNodeWithContentDescription("Pause").performClick()
        settle()
        assertEquals(1, GalratorApp.settings.v.wordsMuted)
        // Time saved equals the skipped ad, 15 − 5 = 10 s.
        assertEquals(10.0, GalratorApp.settings.v.timeSaved, 0.5)
        // The cut switched off on the episode's page plays through.
        compose.onNodeWithContentDescription("More").performClick()
        settle()
        tap("Episode details")
        // Tapping the cut on the episode page switches it off, as the heading comment says.
        tap("Mattress sale")
        back()
        // 4/60 of 60 s seeks to 4 s, just before the ad.
        seekBar(4 / 60f)
        compose.onNodeWithContentDescription("Play").performClick()
        until { hub.player.isPlaying }
        pass(3000)
        // 3 s on from 4 lands at 7, inside the ad, so the cut was not skipped.
        near(7.0, at)
    }

    @Test
    fun aCutPastTheEndSavesOnlyTheTimeSkipped() {
        val (e) = follow("Closings", listOf("Long goodbye"), 30)
        // An outro cut from 25 to 400 s on a 30 s episode.
        GalratorApp.lib.saveAnalysis(Analysis(e.id, segments = listOf(Segment("o1", 25.0, 400.0, "outro", "Goodbyes"))))
        playFromRow("Long goodbye")
        until { !hub.player.isPlaying }
        // Only 25 to 30 s was actually skipped, so 5 s is saved, not 375.
        assertEquals(5.0, GalratorApp.settings.v.timeSaved, 1.0)
    }

    @Test
    fun contentNoticePlaysAfterItsCountdownOrStaysPausedOnCancel() {
        val (a, b) = follow("Notices", listOf("Rough talk", "Rougher talk"), 60)
        // Each episode's transcript has one swear word.
        for (e in listOf(a, b)) GalratorApp.lib.saveAnalysis(Analysis(e.id, transcript = listOf(Line(1.0, 3.0, "Well shit, here we go."))))
        open()
        compose.onNodeWithText("New").performScrollTo().performClick()
        for (e in listOf(a, b)) {
            compose.onNode(hasContentDescription("Play") and hasAnyAncestor(hasText(e.title))).performClick()
            // The episode is loaded and ready, but playWhenReady stays false while the notice
            // holds it.
            until { hub.ui.value.episodeId == e.id && hub.player.playbackState == Player.STATE_READY }
            assertFalse(hub.player.playWhenReady)
            compose.onNode(hasText("Paused") and hasText(e.title)).performClick()
            settle()
            compose.onNodeWithText("Content notice").assertExists()
            compose.onNodeWithText("Swearing: 1 word.").assertExists()
            if (e == a) {
                pass(2000)
                // Two seconds in, the countdown reads 3, so the countdown is five seconds.
                compose.onNodeWithText("Play in 3").assertExists()
                assertFalse(hub.player.playWhenReady)
                pass(3000)
                // After the remaining three seconds, playback starts by itself.
                until { hub.player.isPlaying }
                compose.onNodeWithContentDescription("Close").performClick()
                settle()
            } else {
                // A message over the bottom of the screen leaves the notice's buttons and the cells free.
                Feedback.show("No swearing found.", 60)
                settle()
                compose.onNodeWithText("Cancel").performClick()
                // Six seconds after Cancel, more than the countdown, it is still paused and the
                // notice is gone.
                pass(6000)
                assertFalse(hub.player.playWhenReady)
                compose.onNodeWithText("Content notice").assertDoesNotExist()
                compose.onNodeWithContentDescription("Sleep").performClick()
                settle()
                // The Sleep menu is reachable, so the notice no longer covers the controls.
                compose.onNodeWithText("End of episode").assertExists()
            }
        }
    }

    @Test
    fun feedChaptersAndTranscriptFollowPlaybackAndId3ChaptersShowToo() {
        val chapters = Stubs.feeds.put(
            "/Notes/chapters.json",
            """{"version":"1.2.0","chapters":[{"startTime":0,"title":"Welcome"},{"startTime":30,"title":"The interview"},{"startTime":50,"title":"Goodbye"}]}""",
            "application/json",
        )
        // Twenty cues of 3 s each: cue n runs from 3n to 3n + 3 s, so "Line number 10." covers 30
        // to 33 s.
        val vtt = Stubs.feeds.put("/Notes/0.vtt", "WEBVTT\n\n" + (0 until 20).joinToString("\n\n") {
            "00:00:%02d.000 --> 00:00:%02d.000\nLine number $it.".format(it * 3, it * 3 + 3)
        }, "text/vtt")
        // The chapter and transcript links go on the Annotated item only.
        follow("Notes", listOf("Annotated"), 60) {
            "<podcast:chapters url=\"$chapters\" type=\"application/json+chapters\"/><podcast:transcript url=\"$vtt\" type=\"text/vtt\"/>"
        }
        // A second show whose audio carries ID3 chapters at 0 and 25 s.
        follow("Tags", listOf("Tagged"), 60, mp3(60, id3(listOf(0 to "Cold open", 25_000 to "Second half"))))
        playFromRow("Annotated")
        // Waits for all three feed chapters and for the Transcript button to appear.
        until { hub.ui.value.chapters.size == 3 && compose.onAllNodesWithContentDescription("Transcript").fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Chapters") and hasText("1 of 3")).performClick()
        settle()
        compose.onNodeWithText("The interview").performClick()
        until { hub.player.isPlaying }
        // Picking The interview seeks to its 30 s start.
        near(30.0, at)
        compose.onNodeWithContentDescription("Chapters").performClick()
        settle()
        compose.onNodeWithContentDescription("Transcript").performClick()
        pass(2000)
        // About 32 s in, cue 10 (30 to 33 s) is on screen.
        compose.onNodeWithText("Line number 10.").assertIsDisplayed()
        pass(15_000)
        // Fifteen seconds later, about 47 s in, cue 15 (45 to 48 s) shows and cue 1 (3 to 6 s) has
        // scrolled away.
        compose.onNodeWithText("Line number 15.").assertIsDisplayed()
        compose.onNodeWithText("Line number 1.").assertIsNotDisplayed()
        // The ID3 chapters of another episode's audio.
        back()
        back()
        compose.onNode(hasContentDescription("Play") and hasAnyAncestor(hasText("Tagged"))).performClick()
        until { hub.ui.value.chapters.size == 2 }
        // The mini player row is matched by both the episode title and the show title.
        compose.onNode(hasText("Tagged") and hasText("Tags")).performClick()
        settle()
        compose.onNode(hasContentDescription("Chapters") and hasText("1 of 2")).performClick()
        settle()
        compose.onNodeWithText("Second half").performClick()
        until { hub.player.isPlaying }
        // Picking Second half seeks to its 25 s start.
        near(25.0, at)
    }

    @Test
    fun backgroundPlayPageShowsTheStepsAndOpensBatterySettings() {
        open()
        back()
        compose.onNodeWithContentDescription("Settings").performClick()
        settle()
        tap("Playback")
        tap("Background play")
        compose.onNodeWithText("Blocked").assertExists()
        compose.onNodeWithText("Choose Unrestricted.").assertExists()
        tap("Open battery settings")
        // The button sends the power-usage detail screen for this package.
        val sent = Shadows.shadowOf(app).nextStartedActivity
        assertEquals("android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL", sent.action)
        assertEquals("package:${app.packageName}", sent.dataString)
        // Back from the settings, still optimised: the app says so.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onNodeWithText("Still blocked.").assertExists()
    }

    @Test
    fun sleepTimeLeftHoldsWhilePaused() {
        follow("Naps", listOf("Short nap"), 600)
        playFromRow("Short nap")
        compose.onNodeWithContentDescription("Sleep").performClick()
        settle()
        compose.onNodeWithText("5 min").performClick()
        settle()
        // One minute of a 5-minute timer leaves 4 min.
        pass(60_000)
        compose.onNodeWithContentDescription("Pause").performClick()
        pass(120_000)
        // Two minutes paused do not count, so it still reads 4 min.
        compose.onNode(hasContentDescription("Sleep") and hasText("4 min")).assertExists()
        compose.onNodeWithContentDescription("Play").performClick()
        until { hub.player.isPlaying }
        val resumed = at
        pass(225_000)
        assertTrue(hub.player.isPlaying)
        until { !hub.player.isPlaying }
        // The remaining 240 s run only while playing, so it stops 240 s after resuming.
        near(resumed + 240, at)
    }

    @Test
    fun showIntroAndOutroAndChaptersSwitchedOffAreSkipped() {
        val (e) = follow("Rules", listOf("Ruled talk"), 30)
        // Skips the first and last 5 s of a 30 s episode.
        GalratorApp.lib.updateRules(e.podcastId) { it.copy(skipIntroSeconds = 5.0, skipOutroSeconds = 5.0) }
        val chapters = listOf(Chapter(0.0, "Start", "ai"), Chapter(10.0, "Middle", "ai"), Chapter(20.0, "Late", "ai"))
        GalratorApp.lib.saveAnalysis(Analysis(e.id, chapters = chapters))
        playFromRow("Ruled talk")
        until { at >= 5.0 }
        // Playback begins at the 5 s mark because the intro is skipped.
        assertTrue(at < 6.5)
        compose.onNodeWithContentDescription("Chapters").performClick()
        settle()
        // The skip switch for Middle starts on; tapping it turns Middle off.
        compose.onNode(hasContentDescription("Skip this chapter") and hasAnyAncestor(hasText("Middle"))).assertIsOn().performClick()
        settle()
        // The switched-off chapter is stored by its start time, 10.0.
        assertEquals(listOf(10.0), GalratorApp.lib.analysis(e.id)!!.disabledChapterStarts)
        until { hub.ui.value.episodeId == null }
        compose.onNodeWithText("Finished.").assertExists()
        // Intro 5 s, plus Middle from 10 to 20 s (10 s), plus outro 25 to 30 s (5 s), gives 20 s
        // saved.
        assertEquals(20.0, GalratorApp.settings.v.timeSaved, 1.0)
    }

    @Test
    fun feedLinksAndStreamsThatFailFallThrough() {
        // Six 5 s cues with speakers alternating Ann and Bob, so "Bob: Part 1." covers 5 to 10 s.
        val srt = Stubs.feeds.put("/Broken/0.srt", (0 until 6).joinToString("\n\n") {
            "${it + 1}\n00:00:%02d,000 --> 00:00:%02d,000\n${if (it % 2 == 0) "Ann" else "Bob"}: Part $it.".format(it * 5, it * 5 + 5)
        }, "application/srt")
        // Too short to be a transcript, then missing, then the one that reads.
        val short = Stubs.feeds.put("/Broken/0.json", """{"segments":[{"speaker":"Ann","startTime":0,"endTime":2,"body":"Hi."}]}""", "application/json")
        // Item 0 links a chapters file that is not served, then a short JSON transcript, a missing
        // VTT and the SRT.
        val links = "<podcast:chapters url=\"${Stubs.feeds.base}/Broken/none.json\"/><podcast:transcript url=\"$short\" type=\"application/json\"/>" +
            "<podcast:transcript url=\"${Stubs.feeds.base}/Broken/none.vtt\" type=\"text/vtt\"/><podcast:transcript url=\"$srt\" type=\"application/srt\"/>"
        // Both items carry ID3 chapters, so when the chapters link fails, the two tagged chapters
        // are used.
        val (_, gone) = follow("Broken", listOf("Linked", "Gone"), 60, mp3(60, id3(listOf(0 to "Tagged start", 30_000 to "Tagged end")))) { if (it == 0) links else "" }
        // Removes the second item's audio, so streaming it fails.
        Stubs.feeds.remove("/Broken/1.mp3")
        playFromRow("Linked")
        until { hub.ui.value.chapters.size == 2 && compose.onAllNodesWithContentDescription("Transcript").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Transcript").performClick()
        settle()
        compose.onAllNodesWithText("Bob")[0].assertExists()
        // The speaker label is split from the text, which shows the SRT was the transcript used.
        compose.onNodeWithText("Part 1.").assertExists()
        compose.onNodeWithContentDescription("Close").performClick()
        settle()
        compose.onNode(hasContentDescription("Play") and hasAnyAncestor(hasText(gone.title))).performClick()
        until { hub.player.playerError != null }
        compose.onNodeWithText("Couldn't stream this episode. Play it again once it has downloaded.").assertExists()
        // After the error, the failed episode stays current.
        assertEquals(gone.id, hub.ui.value.episodeId)
        // A stream that fails once the episode is on disk goes on from the file.
        val (lost) = follow("Lost", listOf("Lost stream"), 60)
        Stubs.feeds.remove("/Lost/0.mp3")
        compose.onNode(hasContentDescription("Play") and hasAnyAncestor(hasText(lost.title))).performClick()
        // The episode gets a local file after play was tapped, while its stream is already gone.
        edited(lost, 60)
        until { hub.player.isPlaying }
        // Playback goes on from a file: URI.
        assertEquals("file", hub.player.currentMediaItem!!.localConfiguration!!.uri.scheme)
    }
}
