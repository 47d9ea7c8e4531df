package app.galrator.android

import android.content.Intent
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.galrator.android.edit.ChatGPT
import app.galrator.android.edit.WorkService
import app.galrator.android.edit.prepareAudio
import app.galrator.android.host.Loopback
import app.galrator.android.host.Stubs
import app.galrator.android.model.Episode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.math.sin

/** The edit pipeline from the app's start: the queue, WorkService, the steps, the Episode screen. */
class EditingTest : AppTest() {
    private val services = ArrayList<ServiceController<WorkService>>()

    @After
    fun stopServices() {
        // As the system does, each service goes once it has stopped itself, its drain over.
        until { services.all { shadowOf(it.get()).isStoppedBySelf } }
        services.forEach { it.destroy() }
        // The sign-in is process-wide; the next test starts signed out.
        ChatGPT.store(null)
    }

    /** Twelve lines of ten words: a sponsor read at lines 4 to 6, a question handing over to Ben at 8. */
    private val said = """
        Welcome back to the show everyone, I'm Ann, your host.
        Today we talk about gardens in small city flats again.
        My guest has grown tomatoes on a balcony for years.
        I started with one pot and a bag of soil.
        This episode is brought to you by Acme seed company.
        Use promo code GROW for ten percent off your order.
        Thanks again to Acme for sponsoring this show every week.
        Now my guest is here, so how did you start?
        Hi, I'm Ben, and I began with herbs on windowsills.
        Basil and mint grow fast and forgive many small mistakes.
        Then came tomatoes, which need sun and a deeper pot.
        That is all for today, thanks for listening to us.
    """.trimIndent()

    /**
     * [seconds] of silent MPEG-2 layer III frames (8 kbit/s, 16 kHz, mono, 36 ms each) with [text]
     * in an ID3 TXXX frame after the first frame, inside the piece that is uploaded.
     */
    private fun mp3(seconds: Int, text: String): ByteArray {
        val frame = ByteArray(36).also { it[0] = 0xFF.toByte(); it[1] = 0xF3.toByte(); it[2] = 0x18; it[3] = 0xC0.toByte() }
        val value = byteArrayOf(3, 0) + text.toByteArray()
        val txxx = "TXXX".toByteArray() + ByteBuffer.allocate(4).putInt(value.size).array() + byteArrayOf(0, 0) + value
        val size = intArrayOf(21, 14, 7, 0).map { (txxx.size shr it and 127).toByte() }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(frame)
        out.write("ID3".toByteArray() + byteArrayOf(3, 0, 0) + size + txxx)
        repeat(seconds * 1000 / 36) { out.write(frame) }
        return out.toByteArray()
    }

    /** An RSS feed whose items (title to audio URL) were published an hour apart, the first newest. */
    private fun rss(title: String, vararg items: Pair<String, String>): String {
        val date = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
        return "<rss><channel><title>$title</title>" + items.mapIndexed { i, (name, audio) ->
            "<item><title>$name</title><guid>$audio</guid><pubDate>${date.format(System.currentTimeMillis() - (i + 1) * 3_600_000L)}</pubDate>" +
                "<enclosure url=\"$audio\" type=\"audio/mpeg\"/></item>"
        }.joinToString("") + "</channel></rss>"
    }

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

    /** Follows a show with a five-minute episode, with Groq set up, and has the service start on it with its Episode screen open. */
    private fun editing(path: String): Episode {
        GalratorApp.settings.update { it.copy(groqKey = "gsk-editing") }
        Stubs.groq.keys += "gsk-editing"
        val audio = Stubs.feeds.put("/$path/one.mp3", mp3(300, said), "audio/mpeg")
        val episode = follow(Stubs.feeds.put("/$path/feed.xml", rss("Garden Talk", "Balcony tomatoes" to audio)))
        showEpisode(episode.id)
        runService()
        return episode
    }

    /** [editing], after [running] has seen it run: the episode once done. */
    private fun edited(path: String, running: (String) -> Unit = {}): Episode {
        val episode = editing(path)
        assertEquals("edit", WorkService.modeNow(episode))
        running(episode.id)
        // The drain is over once the service has stopped itself.
        until(30_000) { services.all { shadowOf(it.get()).isStoppedBySelf } }
        settle()
        assertTrue(episode(episode.id).state.isDone)
        return episode(episode.id)
    }

    /** What an edit of [said] leaves: the sponsor read cut and skipped in Playing, two chapters, the analysis saved, Ann and Ben named. */
    private fun assertEdited(episode: Episode) {
        status("Saves 1 min · 1 cut · 2 chapters").assertExists()
        val analysis = app.lib.analysis(episode.id)!!
        assertEquals(12, analysis.transcript.size)
        assertEquals(listOf(100, 175), analysis.segments.flatMap { listOf(it.start.roundToInt(), it.end.roundToInt()) })
        assertEquals(listOf(100, 175), GalratorApp.player.skipsFor(episode).flatMap { listOf(it.start.roundToInt(), it.end.roundToInt()) })
        until { File(app.lib.analysisDir, "${episode.id}.json").exists() && app.lib.analysis(episode.id)!!.speakersChecked }
        assertEquals(listOf("Ann", "Ben"), app.lib.analysis(episode.id)!!.speakers.map { it.name })
    }

    @Test
    fun anEditWithGroqAndChatGPTRunsEveryStep() {
        Stubs.chatgptSignIn.signIn("ann@example.com", "plus")
        val (pending, authorize) = ChatGPT.start()
        // The browser's part of the sign-in: the authorize page sends it on to the app's callback.
        val callback = (URL(authorize).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location") }
        runBlocking { ChatGPT.finish(pending, callback) }.getOrThrow()
        GalratorApp.settings.update { it.copy(editor = "chatgpt") }
        Stubs.groq.limited.set(1)
        val episode = edited("edit-chatgpt") { id ->
            // Groq has the upload wait, and the screen shows that step while it lasts.
            until { episode(id).state.step.startsWith("Waiting") }
            settle()
            status("Waiting 5 s for Groq").assertExists()
        }
        assertEdited(episode)
        assertTrue(Stubs.openai.asked.isNotEmpty())
    }

    @Test
    fun anEditWithGeminiRunsEveryStep() {
        GalratorApp.settings.update { it.copy(editor = "gemini", geminiKey = "gemini-editing") }
        Stubs.gemini.keys += "gemini-editing"
        assertEdited(edited("edit-gemini"))
        assertTrue(Stubs.gemini.asked.isNotEmpty())
    }

    @Test
    fun aFailedDownloadWaitsForItsRetryAndCanBeStopped() {
        val missing = Stubs.feeds.base + "/edit-fail/missing.mp3"
        val episode = follow(Stubs.feeds.put("/edit-fail/feed.xml", rss("Failing Show", "Lost" to missing)))
        runService()
        until { episode(episode.id).state.message.isNotEmpty() }
        assertEquals("queued", episode(episode.id).state.kind)
        assertNotNull(episode(episode.id).retryAt)
        showEpisode(episode.id)
        status("$missing · trying again at").assertExists()
        compose.onNodeWithText("Stop").performClick()
        settle()
        compose.onNodeWithText("Stopped.").assertExists()
        assertFalse(episode(episode.id).editRequested)
        assertEquals("idle", episode(episode.id).state.kind)
    }

    @Test
    fun stoppingARunningEditEndsItsWaitAndClearsTheRequest() {
        Stubs.groq.limited.set(1)
        Stubs.groq.retryAfter = 30
        try {
            val episode = editing("edit-stop")
            until { episode(episode.id).state.step.startsWith("Waiting") }
            settle()
            compose.onNodeWithText("Stop").performClick()
            // Groq asked for 30 s; the stop ends the wait at its next second.
            until { episode(episode.id).state.kind == "idle" }
            settle()
            compose.onNodeWithText("Stopped.").assertExists()
            assertFalse(episode(episode.id).editRequested)
            assertNull(app.lib.analysis(episode.id))
        } finally {
            Stubs.groq.limited.set(0)
            Stubs.groq.retryAfter = 5
        }
    }

    @Test
    fun wifiOnlyDownloadsWaitForWifiAndItsCallbackStartsTheQueue() {
        // Out on mobile data, away from the host's Wi-Fi.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setActiveNetworkInfo(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE))
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val audio = Stubs.feeds.put("/edit-wifi/one.mp3", ByteArray(4096) { it.toByte() }, "audio/mpeg")
        val episode = follow(Stubs.feeds.put("/edit-wifi/feed.xml", rss("Wifi Show", "One" to audio)))
        showEpisode(episode.id)
        status("Waiting for Wi-Fi").assertExists()
        assertTrue(generateSequence { shadowOf(app).nextStartedService }.none { it.component?.className == WorkService::class.java.name })
        Loopback.wifi()
        settle()
        runService()
        assertTrue(services.isNotEmpty())
        until { episode(episode.id).state.isDone }
        assertEquals(4096L, app.lib.localFile(episode(episode.id))?.length())
    }

    @Test
    fun aRefreshQueuesTheNewEpisodeOfAnAutoEditShow() {
        val url = Stubs.feeds.put("/edit-auto/feed.xml", rss("Auto Show", "First" to Stubs.feeds.base + "/edit-auto/1.mp3"))
        val first = follow(url)
        assertEquals("autoEdit", app.lib.podcast(first.podcastId)!!.rules.newEpisodes)
        Stubs.feeds.put("/edit-auto/feed.xml", rss("Auto Show", "Second" to Stubs.feeds.base + "/edit-auto/2.mp3", "First" to Stubs.feeds.base + "/edit-auto/1.mp3"))
        Actions.checkForNew()
        until { app.lib.episodes(first.podcastId).any { it.title == "Second" && it.editRequested } }
        assertEquals("queued", app.lib.episodes(first.podcastId).single { it.title == "Second" }.state.kind)
    }

    @Test
    fun onDeviceTranscriptionGoesAsFarAsLoadingTheSpeechModel() {
        GalratorApp.settings.update { it.copy(transcriber = "device") }
        val audio = Stubs.feeds.put("/edit-device/one.mp3", ByteArray(4096), "audio/mpeg")
        val episode = follow(Stubs.feeds.put("/edit-device/feed.xml", rss("Device Show", "One" to audio)))
        assertEquals("transcript", WorkService.modeNow(episode))
        runService()
        until(20_000) { episode(episode.id).state.message.isNotEmpty() }
        assertNotNull(app.lib.localFile(episode(episode.id)))
        assertNotNull(episode(episode.id).retryAt)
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
