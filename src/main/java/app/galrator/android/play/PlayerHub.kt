/*
 * The app's one player: a media3 ExoPlayer and the state the screens show. ui carries the loaded
 * episode, the playing flag, position, chapters, speed and the sleep timer; loaded carries only
 * the episode and the playing flag. While playing, a ticker jumps over the skips (the AI cuts the
 * show's rules skip, the show's intro and outro seconds, chapters switched off, flagged sexual
 * content when that setting is on), mutes the clean-listening words, follows the chapters for
 * Learn, starts the sleep fade and keeps the position saved into the library. The last episode's
 * id is kept in the "player" preferences, so restoreLast loads it again, paused, after a restart.
 */
package app.galrator.android.play

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import app.galrator.android.Actions
import app.galrator.android.GalratorApp
import app.galrator.android.Learn
import app.galrator.android.edit.SkipsRefresher
import app.galrator.android.model.Analysis
import app.galrator.android.model.Chapter
import app.galrator.android.model.Episode
import app.galrator.android.model.Profanity
import app.galrator.android.model.ShowRules
import app.galrator.android.model.Span
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlayerHub(private val context: Context) {
    /** What the player screens show. */
    data class Ui(
        val episodeId: String? = null,
        val playing: Boolean = false,
        /** Seconds from the start of the episode. */
        val position: Double = 0.0,
        /** Seconds; 0 while the length is unknown. */
        val duration: Double = 0.0,
        val chapters: List<Chapter> = emptyList(),
        val speed: Float = 1f,
        /** System.currentTimeMillis() at which the sleep timer pauses playback, or null. */
        val sleepAt: Long? = null,
        /** The sleep time left, frozen while paused, or null. */
        val sleepPausedLeftMs: Long? = null,
        /** Stop at the end of this episode instead of playing the next one. */
        val sleepEndOfEpisode: Boolean = false,
    )

    /** The loaded episode and whether it plays: what changes seldom, for views that need no more. */
    data class Loaded(val episodeId: String?, val playing: Boolean)

    /** Runs the ticker, the fade and other player work on the main thread. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val ui = MutableStateFlow(Ui())

    private val loadedState = MutableStateFlow(Loaded(null, false))
    val loaded: StateFlow<Loaded> = loadedState

    val player: ExoPlayer = ExoPlayer.Builder(context)
        // Spoken word, with audio focus handled by the player; unplugged headphones pause it.
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(),
            true,
        )
        .setHandleAudioBecomingNoisy(true)
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .build()

    /** Holds the id of the last loaded episode across restarts. */
    private val prefs = context.getSharedPreferences("player", 0)

    /** True while stop() runs, so the listener ignores the state changes it causes. */
    var stopping = false

    /** The sleep timer's fade, while it runs. */
    var fade: Job? = null

    /** The ticker, while playing. */
    var ticker: Job? = null

    /** Volume factor of the sleep fade; 1 outside it. */
    var sleepGain = 1f

    /** The sleep time left when playback paused, reseated as a new deadline on resume. */
    var sleepLeftWhilePaused: Long? = null

    /** The chapter heard from its start, until playback leaves it; null after a jump by hand. */
    var trackChapter: Int? = null

    private var skips: List<Skip> = emptyList()
    private var mutes: List<Span> = emptyList()

    /** The cut playCut plays on purpose: not skipped until playback leaves it. */
    private var hearing: String? = null

    /** The chapter index the ticker last saw, -1 before the first chapter. */
    private var chapterAt = -1

    /** The muted word already counted, so a word counts once. */
    private var countedMute: Span? = null

    /** Seconds skipped and words muted since the last flush. */
    private var savedPending = 0.0
    private var mutedPending = 0

    /** SystemClock.elapsedRealtime() of the ticker's last position save and ui update. */
    private var savedAt = 0L
    private var shownAt = 0L

    init {
        player.addListener(PlayerHubListener(this))
        player.skipSilenceEnabled = GalratorApp.settings.v.smartSpeed
    }

    /**
     * Loads [episode] at its resume position (the start when played) and, with [autoPlay], plays
     * it. The episode already loaded is only resumed.
     */
    fun play(episode: Episode, autoPlay: Boolean) {
        if (ui.value.episodeId == episode.id && player.currentMediaItem != null) {
            if (autoPlay) resume()
            return
        }
        // The outgoing episode keeps its place and its tallies.
        savePosition()
        flushTallies()
        val lib = GalratorApp.lib
        val speed = lib.podcast(episode.podcastId)?.rules?.speed ?: GalratorApp.settings.v.speed
        val start = if (episode.played) 0.0 else episode.position
        val file = lib.localFile(episode)
        player.setMediaItem(itemFor(episode, file?.let { Uri.fromFile(it) } ?: Uri.parse(episode.audioUrl)), (start * 1000).toLong())
        player.playWhenReady = autoPlay
        player.setPlaybackSpeed(speed)
        player.prepare()
        hearing = null
        chapterAt = -1
        trackChapter = null
        countedMute = null
        // The sleep timer carries over to the new episode.
        ui.value = ui.value.copy(episodeId = episode.id, position = start, duration = durationOf(episode), chapters = emptyList(), speed = speed)
        prefs.edit().putString("last", episode.id).apply()
        refreshSkips(episode.id)
        refresh()
    }

    /** Stops playback and unloads the episode; the sleep timer goes with it. */
    fun stop() {
        savePosition()
        flushTallies()
        stopping = true
        fade?.cancel()
        ticker?.cancel()
        player.stop()
        player.clearMediaItems()
        stopping = false
        sleepGain = 1f
        sleepLeftWhilePaused = null
        player.volume = 1f
        skips = emptyList()
        mutes = emptyList()
        trackChapter = null
        ui.value = Ui()
        loadedState.value = Loaded(null, false)
        prefs.edit().remove("last").apply()
    }

    /** Plays the loaded episode, preparing it again after an error. */
    fun resume() {
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play()
    }

    /** Pauses when playing or about to, otherwise resumes. */
    fun toggle() {
        if (player.playWhenReady) player.pause() else resume()
    }

    fun playPause() = toggle()

    /** Jumps to [seconds] by hand. */
    fun seek(seconds: Double) {
        // A jump by hand means the chapter was not heard through.
        trackChapter = null
        player.seekTo((seconds * 1000).toLong())
        applyMute(seconds)
        refresh()
    }

    /** Plays the cut or segment [id] from its start, without skipping it. */
    fun playCut(id: String) {
        val episodeId = ui.value.episodeId ?: return
        val start = skips.firstOrNull { it.id == id }?.start
            ?: GalratorApp.lib.analysis(episodeId)?.segments?.firstOrNull { it.id == id }?.start
            ?: return
        hearing = id
        seek(start)
        resume()
    }

    /** Loads the last episode of an earlier run, paused, unless one is loaded already. */
    fun restoreLast() {
        if (ui.value.episodeId != null) return
        val id = prefs.getString("last", null) ?: return
        val episode = GalratorApp.lib.episode(id) ?: return
        play(episode, false)
    }

    /** Starts the playback service, which keeps playing in the background, unless it runs. */
    fun startService() {
        if (PlaybackService.running != null) return
        context.startForegroundService(Intent(context, PlaybackService::class.java))
    }

    /** Goes on from the same position in [file], the downloaded audio of [episode]. */
    fun continueFromFile(episode: Episode, file: File) {
        player.setMediaItem(itemFor(episode, Uri.fromFile(file)), player.currentPosition)
        player.prepare()
    }

    /** Whether the loaded audio comes over the network. */
    fun isStreaming(): Boolean =
        player.currentMediaItem?.localConfiguration?.uri?.scheme.let { it == "http" || it == "https" }

    /** Takes up the skips, mutes and chapters of [id] again, when it is the loaded episode. */
    fun refreshSkips(id: String) {
        if (ui.value.episodeId != id) return
        val episode = GalratorApp.lib.episode(id) ?: return
        skips = skipsFor(episode)
        mutes = mutesFor(episode)
        applyMute(player.currentPosition / 1000.0)
        // The publisher's chapters may have to be read from the network first.
        scope.launch {
            val chapters = withContext(Dispatchers.IO) { chaptersFor(episode) }
            if (ui.value.episodeId == id) ui.value = ui.value.copy(chapters = chapters)
        }
    }

    /** refreshSkips on the main thread's next turn, after the change being made has landed. */
    fun refreshSkipsSoon(id: String) {
        @Suppress("UNCHECKED_CAST")
        scope.launch(block = SkipsRefresher(id, null) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * The stretches playback skips in [episode], by start: the AI cuts the show's rules skip
     * (while cut skipping is on), the show's intro and outro seconds, the chapters switched off,
     * and flagged sexual content when that setting is on.
     */
    fun skipsFor(episode: Episode): List<Skip> {
        val lib = GalratorApp.lib
        val v = GalratorApp.settings.v
        val rules = lib.podcast(episode.podcastId)?.rules ?: ShowRules()
        val analysis = lib.analysis(episode.id)
        val duration = durationOf(episode)
        val out = ArrayList<Skip>()
        if (v.autoSkip && analysis != null) {
            analysis.segments.filter { it.isSkipped(rules) }.mapTo(out) { Skip(it.id, it.start, it.end, it.kind) }
        }
        if (rules.skipIntroSeconds > 0) out += Skip("skipIntro", 0.0, rules.skipIntroSeconds, "intro")
        // The outro needs the length; an unknown one skips nothing.
        if (rules.skipOutroSeconds > 0 && duration > 0) {
            out += Skip("skipOutro", (duration - rules.skipOutroSeconds).coerceAtLeast(0.0), duration, "outro")
        }
        if (analysis != null && analysis.disabledChapterStarts.isNotEmpty()) {
            // A chapter switched off runs to the next chapter's start, the last one to the end.
            // Starts within 0.5 s match, as in Actions.setChapterEnabled.
            val chapters = chaptersFor(episode).sortedBy { it.start }
            chapters.forEachIndexed { i, chapter ->
                if (analysis.disabledChapterStarts.any { abs(it - chapter.start) < 0.5 }) {
                    val end = chapters.getOrNull(i + 1)?.start ?: duration
                    if (end > chapter.start) out += Skip("chapter@${chapter.start}", chapter.start, end, "chapter")
                }
            }
        }
        if (v.skipSexual && analysis != null) {
            analysis.sexual.mapTo(out) { Skip("sexual@${it.start}", it.start, it.end, "sexual") }
        }
        return out.sortedBy { it.start }
    }

    /**
     * The words muted in [episode] under clean listening: swearing, and God's name when that is
     * muted too. Nothing without word times.
     */
    fun mutesFor(episode: Episode): List<Span> {
        if (!Actions.isClean(episode)) return emptyList()
        val words = GalratorApp.lib.analysis(episode.id)?.wordTimings ?: return emptyList()
        val timed = words.mapTo(ArrayList()) { Triple(it.text, it.start, it.end) }
        val vain = if (GalratorApp.settings.v.muteGodsName) Profanity.times(timed, true) else emptyList()
        return (Profanity.times(timed, false) + vain).sortedBy { it.start }
    }

    /** Sets the volume for position [at]: silent inside a muted word, else the sleep gain. */
    fun applyMute(at: Double) {
        player.volume = if (mutes.any { at >= it.start && at < it.end }) 0f else sleepGain
    }

    /** Copies the player's state into ui and loaded. */
    fun refresh() {
        val length = player.duration
        val v = ui.value.copy(
            playing = player.isPlaying,
            position = player.currentPosition / 1000.0,
            duration = if (length == C.TIME_UNSET) ui.value.duration else length / 1000.0,
            speed = player.playbackParameters.speed,
        )
        ui.value = v
        loadedState.value = Loaded(v.episodeId, v.playing)
    }

    /** Stores the position reached in the library's episode, stamping when it was heard. */
    fun savePosition() {
        val id = ui.value.episodeId ?: return
        // Only while the player holds that episode is its position the episode's own.
        if (player.currentMediaItem?.mediaId != id) return
        val at = player.currentPosition / 1000.0
        GalratorApp.lib.updateEpisode(id) { e ->
            if (e.position == at) e else e.copy(position = at, lastPlayedAt = System.currentTimeMillis())
        }
    }

    /** Adds the time skipped and the words muted since the last flush to the lifetime tallies. */
    fun flushTallies() {
        if (savedPending == 0.0 && mutedPending == 0) return
        GalratorApp.settings.update(TallyUpdate(savedPending, mutedPending))
        savedPending = 0.0
        mutedPending = 0
    }

    /** Chapter [chapter] of the loaded episode was heard through: Learn counts it as wanted. */
    fun markHeard(chapter: Int) {
        val id = ui.value.episodeId ?: return
        val title = ui.value.chapters.getOrNull(chapter)?.title ?: return
        Learn.chapterTicks[Pair(id, title)] = true
        Learn.main.removeCallbacks(Learn.flushTicks)
        Learn.main.postDelayed(Learn.flushTicks, 1500L)
    }

    /**
     * One ticker step at the player's position: skip, mute, follow the chapters, start the sleep
     * fade, save now and then. Returns the milliseconds to the next step: the next skip or mute
     * edge at the playing speed, between 10 and 250.
     */
    internal fun tick(): Long {
        val at = player.currentPosition / 1000.0
        // The cut heard on purpose is let be until playback leaves it.
        val heard = skips.firstOrNull { it.id == hearing }
        if (heard == null || at < heard.start - 0.5 || at >= heard.end) hearing = null
        val skip = skips.firstOrNull { it.id != hearing && at >= it.start && at < it.end }
        if (skip != null) {
            // Only what is skipped counts: a cut running past the end of the audio counts to the end.
            val end = if (player.duration > 0) minOf(skip.end, player.duration / 1000.0) else skip.end
            savedPending += end - at
            player.seekTo((skip.end * 1000).toLong())
            return 10L
        }
        val mute = mutes.firstOrNull { at >= it.start && at < it.end }
        if (mute != null && mute != countedMute) {
            mutedPending++
            countedMute = mute
        }
        applyMute(at)
        val index = ui.value.chapters.indexOfLast { it.start <= at }
        if (index != chapterAt) {
            // Playback went on from a chapter heard since its start: it was heard through.
            val tracked = trackChapter
            if (tracked != null && tracked == chapterAt && index > tracked) markHeard(tracked)
            // A chapter counts from its first two seconds.
            trackChapter = if (index >= 0 && at - ui.value.chapters[index].start < 2.0) index else null
            chapterAt = index
        }
        // The sleep timer's last 10 s fade out.
        val sleepAt = ui.value.sleepAt
        if (sleepAt != null && fade?.isActive != true && sleepAt - System.currentTimeMillis() <= 10_000) {
            fade = scope.launch { fadeOutAndPause(this@PlayerHub, sleepAt) }
        }
        val now = SystemClock.elapsedRealtime()
        if (now - savedAt >= 15_000) {
            savePosition()
            savedAt = now
        }
        // Steps near a mute edge come fast; the screens take the position five times a second.
        if (now - shownAt >= 200) {
            refresh()
            shownAt = now
        }
        val next = (skips.asSequence().map { it.start } + mutes.asSequence().flatMap { sequenceOf(it.start, it.end) })
            .filter { it > at }
            .minOrNull() ?: return 250L
        return ((next - at) / player.playbackParameters.speed * 1000).toLong().coerceIn(10L, 250L)
    }

    /** The episode's length: the analysed one when positive, else the feed's, else 0. */
    private fun durationOf(episode: Episode): Double =
        GalratorApp.lib.analysis(episode.id)?.duration.takeIf { it != null && it > 0 } ?: episode.duration ?: 0.0

    /** The media item for [episode] at [uri], with what the notification shows. */
    private fun itemFor(episode: Episode, uri: Uri): MediaItem {
        val podcast = GalratorApp.lib.podcast(episode.podcastId)
        val art = episode.artworkUrl ?: podcast?.artworkUrl
        val metadata = MediaMetadata.Builder()
            .setTitle(episode.title)
            .setArtist(podcast?.title)
            .setArtworkUri(art?.let { Uri.parse(it) })
            .build()
        return MediaItem.Builder().setUri(uri).setMediaId(episode.id).setMediaMetadata(metadata).build()
    }

    companion object {
        /**
         * The chapters of [episode] that its show's chapter mode lists: the edit's, else the
         * publisher's (which may be read from the network).
         */
        fun chaptersFor(episode: Episode): List<Chapter> {
            val lib = GalratorApp.lib
            val mode = (lib.podcast(episode.podcastId)?.rules ?: ShowRules()).chapterMode
            // The publisher's chapters are listed the way an analysis lists its own.
            val analysis = lib.analysis(episode.id) ?: Analysis(episode.id, chapters = lib.shown(episode.id)?.chapters.orEmpty())
            return analysis.chapters(mode)
        }
    }
}

/** Steps the hub's ticker for as long as the player plays. */
internal suspend fun startTicker(hub: PlayerHub) {
    while (hub.player.isPlaying) delay(hub.tick())
}
