package app.galrator.android

import android.content.Intent
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.galrator.android.edit.WorkService
import app.galrator.android.edit.prepareAudio
import app.galrator.android.host.Stubs
import app.galrator.android.model.Episode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.sin

/** The edit pipeline from the app's start: the queue, WorkService, the steps, the Episode screen. */
class EditingTest : AppTest() {
    private val services = ArrayList<ServiceController<WorkService>>()

    @After
    fun stopServices() = services.forEach { it.destroy() }

    /** An RSS feed whose items (title to audio URL) were published an hour apart, the first newest. */
    private fun rss(title: String, vararg items: Pair<String, String>): String {
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        return "<rss><channel><title>$title</title>" + items.mapIndexed { i, (name, audio) ->
            "<item><title>$name</title><guid>$audio</guid><pubDate>${date.format(System.currentTimeMillis() - (i + 1) * 3_600_000L)}</pubDate>" +
                "<enclosure url=\"$audio\" type=\"audio/mpeg\"/></item>"
        }.joinToString("") + "</channel></rss>"
    }

    /** Waits, running the main looper, until [done] holds. */
    private fun until(ms: Long = 10_000, done: () -> Boolean) = compose.waitUntil(ms) { ShadowLooper.idleMainLooper(); done() }

    /** Opens the app and follows the feed at [url] as the Add screen does; returns the show's newest episode, which the follow requests. */
    private fun follow(url: String): Episode {
        open()
        val done = Actions.follow(url)
        until { done.isCompleted }
        val show = runBlocking { done.await() }.first!!
        return app.lib.episodes(show.id).maxBy { it.pubDate }
    }

    /** Plays the system's part: runs WorkService when the app has asked for it since the last call. */
    private fun runService() {
        val asked = generateSequence { shadowOf(app).nextStartedService }.toList()
            .lastOrNull { it.component?.className == WorkService::class.java.name } ?: return
        services += Robolectric.buildService(WorkService::class.java, asked).create().startCommand(0, services.size + 1)
    }

    private fun episode(id: String) = app.lib.episode(id)!!

    /** Opens the Episode screen as the "ready" notification does. */
    private fun showEpisode(id: String) {
        scenario.onActivity { it.openFromIntent(Intent().putExtra("episodeId", id)) }
        settle()
    }

    /** The Episode screen's status line holds [text] (its words are kept together by no-break spaces). */
    private fun status(text: String) = compose.onNodeWithText(text.replace(' ', '\u00a0'), substring = true)

    @Test
    fun aFailedDownloadWaitsForItsRetryAndCanBeStopped() {
        GalratorApp.settings.update { it.copy(wifiOnly = false) }
        val missing = Stubs.feeds.base + "/fail/missing.mp3"
        val episode = follow(Stubs.feeds.put("/fail/feed.xml", rss("Failing Show", "Lost" to missing)))
        runService()
        until { episode(episode.id).retryAt != null }
        assertEquals("queued", episode(episode.id).state.kind)
        showEpisode(episode.id)
        status("$missing · trying again at").assertExists()
        compose.onNodeWithText("Stop").performClick()
        settle()
        compose.onNodeWithText("Stopped.").assertExists()
        assertFalse(episode(episode.id).editRequested)
        assertEquals("idle", episode(episode.id).state.kind)
    }

    @Test
    fun wifiOnlyDownloadsWaitForWifiAndItsCallbackStartsTheQueue() {
        val audio = Stubs.feeds.put("/wifi/one.mp3", ByteArray(4096) { it.toByte() }, "audio/mpeg")
        val episode = follow(Stubs.feeds.put("/wifi/feed.xml", rss("Wifi Show", "One" to audio)))
        showEpisode(episode.id)
        status("Waiting for Wi-Fi").assertExists()
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component?.className == WorkService::class.java.name })
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, wifi) }
        runService()
        assertTrue(services.isNotEmpty())
        until { episode(episode.id).state.isDone }
        assertEquals(4096L, app.lib.localFile(episode(episode.id))?.length())
    }

    @Test
    fun aRefreshQueuesNewEpisodesOfAutoEditShowsOnly() {
        val url = Stubs.feeds.put("/auto/feed.xml", rss("Auto Show", "First" to Stubs.feeds.base + "/auto/1.mp3"))
        val first = follow(url)
        assertEquals("autoEdit", app.lib.podcast(first.podcastId)!!.rules.newEpisodes)
        Stubs.feeds.put("/auto/feed.xml", rss("Auto Show", "Second" to Stubs.feeds.base + "/auto/2.mp3", "First" to Stubs.feeds.base + "/auto/1.mp3"))
        Actions.checkForNew()
        until { app.lib.episodes(first.podcastId).any { it.title == "Second" && it.editRequested } }
        assertEquals("queued", app.lib.episodes(first.podcastId).single { it.title == "Second" }.state.kind)
        app.lib.updateRules(first.podcastId) { it.copy(newEpisodes = "ignore") }
        Stubs.feeds.put("/auto/feed.xml", rss("Auto Show", "Third" to Stubs.feeds.base + "/auto/3.mp3", "Second" to Stubs.feeds.base + "/auto/2.mp3"))
        Actions.checkForNew()
        until { app.lib.episodes(first.podcastId).any { it.title == "Third" } }
        settle()
        val third = app.lib.episodes(first.podcastId).single { it.title == "Third" }
        assertFalse(third.editRequested)
        assertEquals("idle", third.state.kind)
    }

    @Test
    fun onDeviceTranscriptionGoesAsFarAsLoadingTheSpeechModel() {
        GalratorApp.settings.update { it.copy(wifiOnly = false, transcriber = "device") }
        val audio = Stubs.feeds.put("/device/one.mp3", ByteArray(4096), "audio/mpeg")
        val episode = follow(Stubs.feeds.put("/device/feed.xml", rss("Device Show", "One" to audio)))
        assertEquals("transcript", WorkService.modeNow(episode))
        runService()
        until(20_000) { episode(episode.id).retryAt != null }
        assertNotNull(app.lib.localFile(episode(episode.id)))
        assertTrue(episode(episode.id).state.message, episode(episode.id).state.message.startsWith("Couldn't load the speech model"))
    }

    @Test
    fun preparedAudioHasLevelsInDbThatFindTheQuietStretch() {
        // 2 s of a tone, 1 s of digital silence, 2 s of the tone: 16 kHz mono PCM, which
        // Robolectric's stand-in codec hands on as the decoded audio.
        val pcm = ByteBuffer.allocate(5 * 16000 * 2).order(ByteOrder.nativeOrder())
        for (i in 0 until 5 * 16000) pcm.putShort(if (i in 32000 until 48000) 0 else (sin(i * 0.17) * 8000).toInt().toShort())
        val src = File(app.cacheDir, "made-up.raw")
        val format = MediaFormat.createAudioFormat("audio/raw", 16000, 1).apply { setLong(MediaFormat.KEY_DURATION, 5_000_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(src.path), format, pcm.array())
        val prepared = runBlocking {
            prepareAudio(src, File(app.cacheDir, "chunks"), { false }, Ref.ObjectRef(), Ref.LongRef(), Ref.LongRef(), "made-up") {}
        }
        assertEquals(5.0, prepared.duration, 0.0)
        assertEquals(1, prepared.silences.size)
        assertEquals(2.0, prepared.silences[0].start, 0.021)
        assertEquals(3.0, prepared.silences[0].end, 0.021)
        assertEquals(listOf(0.0), prepared.chunks.map { it.offset })
    }
}
