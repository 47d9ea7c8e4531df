/*
 * Holds the app's shared user actions as one singleton that changes the library, snips, player and
 * work queue in response to taps. Undo-able actions put their commit in the pending map under a
 * fresh id, and the two callbacks given to Feedback each remove that entry first, so only one of
 * commit or undo ever runs. Playback of a fresh episode with flagged content goes through
 * noticeGate: play() issues a ticket, and playNotice() or cancelNotice() clear it, each mirroring
 * the held ticket into the notice flow. Background work (snip titles, feed checks, single-item
 * adds, transcription) is launched on actionScope.
 */
package app.galrator.android

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import app.galrator.android.edit.EditRunner
import app.galrator.android.edit.SCRIPTURE_VERSION
import app.galrator.android.edit.SnipExport
import app.galrator.android.edit.SnipWriter
import app.galrator.android.edit.WorkService
import app.galrator.android.feeds.FeedParser
import app.galrator.android.feeds.ParsedFeed
import app.galrator.android.feeds.ParsedItem
import app.galrator.android.model.Analysis
import app.galrator.android.model.Chapter
import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import app.galrator.android.model.Podcast
import app.galrator.android.model.Problems
import app.galrator.android.model.Profanity
import app.galrator.android.model.Snip
import app.galrator.android.play.NoticeGate
import app.galrator.android.play.PlayerHub
import app.galrator.android.ui.Feedback
import app.galrator.android.ui.ordinal
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.math.abs

/**
 * User actions shared by the screens: deletes with undo, edit requests, playback behind the
 * content notice, snips, and the new-episode check.
 */
object Actions {
    /**
     * The SupervisorJob means one failing launch doesn't cancel the scope's other jobs.
     * Dispatchers.Main runs the launched blocks on the main thread, alongside the UI callbacks
     * that touch the same state.
     */
    private val actionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** True while the feeds are being checked for new episodes. */
    val checking = MutableStateFlow(false)

    /** The content-notice ticket currently holding playback, or null. */
    val notice = MutableStateFlow<NoticeGate.Ticket?>(null)

    /**
     * Holds the current ticket, its deadline and the serial used for ticket ids; only this object
     * and the notice countdown (which arms the deadline) write it, and every change of the ticket
     * is copied into notice.
     */
    internal val noticeGate = NoticeGate()

    /**
     * Deferred commits of undo-able actions, keyed by undo id. A commit runs when its message goes
     * away, unless Undo was tapped first.
     */
    internal val pending = mutableMapOf<Long, () -> Unit>()
    /**
     * Starts at 0 and is pre-incremented, so the first undo id is 1 and ids never repeat within a
     * process.
     */
    private var nextUndo = 0L

    /** Shows [message] with an Undo button; [commit] runs once the message goes, [undo] on the tap. */
    fun offerUndo(message: String, commit: () -> Unit, undo: () -> Unit) {
        // The id ties both callbacks to this one commit, even when several undo messages overlap.
        val id = ++nextUndo
        pending[id] = commit
        Feedback.show(
            message, 8, "Undo",
            { pending.remove(id)?.invoke() },
            { if (pending.remove(id) != null) undo() },
        )
    }

    /** Drops the held notice ticket: the one with [id], or whichever is held when [id] is null. */
    fun cancelNotice(id: Long?) {
        // A stale id from an older ticket leaves a newer held ticket alone; null always clears.
        if (id == null || noticeGate.current?.id == id) {
            noticeGate.current = null
            noticeGate.deadline = null
        }
        // Republished even when nothing was cleared, so observers always match the gate.
        notice.value = noticeGate.current
    }

    /** An episode's effective listening mode: its own override, else the show's. */
    fun isClean(episode: Episode): Boolean = episode.cleanListening ?: isShowClean(episode.podcastId)

    /**
     * With no podcast or no rules the global setting decides; a show rule of false wins over a
     * global true.
     */
    fun isShowClean(podcastId: String): Boolean =
        GalratorApp.lib.podcast(podcastId)?.rules?.cleanListening ?: GalratorApp.settings.v.cleanListening

    /** Whether the active network has internet capability; true when connectivity can't be queried. */
    fun online(app: GalratorApp): Boolean {
        // A missing ConnectivityManager counts as online, but no capabilities for the active
        // network (such as no network at all) counts as offline.
        val cm = app.getSystemService(ConnectivityManager::class.java) ?: return true
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Save (or revise) a snip. With [replacingId] the existing snip gets the new range and quote;
     * otherwise a new snip lands at the front of the list with the episode's show/title metadata.
     * [quote] is censored here when the episode is in clean-listening mode.
     */
    fun saveSnip(start: Double, end: Double, episodeId: String, quote: String, replacingId: String?) {
        val episode = GalratorApp.lib.episode(episodeId) ?: return
        val podcast = GalratorApp.lib.podcast(episode.podcastId)
        // Censoring before either branch means the stored quote and the written title both use the
        // censored text.
        val clean = if (isClean(episode)) Profanity.censor(quote, GalratorApp.settings.v.muteGodsName) else quote

        // An id that matches no snip falls through to creating a new one.
        val existing = replacingId?.let { id -> GalratorApp.snips.all.value.firstOrNull { it.id == id } }
        val updated: Snip
        if (existing != null) {
            updated = existing.copy(start = start, end = end, quote = clean)
            GalratorApp.snips.update(existing.id) { updated }
        } else {
            updated = Snip(
                id = UUID.randomUUID().toString(),
                episodeId = episode.id,
                showTitle = podcast?.title ?: "",
                episodeTitle = episode.title,
                start = start,
                end = end,
                quote = clean,
                title = SnipWriter.fallbackTitle(clean),
                summary = "",
                createdAt = System.currentTimeMillis(),
                sentTo = emptyList(),
            )
            // Prepending keeps the newest snip first in the list; the whole list is reassigned so
            // flow observers see the change.
            GalratorApp.snips.all.value = listOf(updated) + GalratorApp.snips.all.value
            GalratorApp.snips.save()
        }
        // The new-snip message points to where snips live, depending on whether the Snips tab
        // setting is on.
        Feedback.show(
            if (existing != null) "Snip changed."
            else if (GalratorApp.settings.v.snipsTab) "Snipped. It's in the Snips tab."
            else "Snipped. It's in More › Snips.",
        )

        // Replace the fallback title with a written one when the quote is new or changed.
        actionScope.launch {
            // A revised snip whose quote didn't change keeps its current title.
            if (existing != null && existing.quote == clean) return@launch
            // Title and summary are written (the fallback title stays when no model answers), then a new snip may go out.
            ActionsSaveSnip(clean, updated, existing)()
        }
    }

    /** Sends a snip, with the other snips of its episode, to [tool]; returns an error message or null. */
    suspend fun sendSnip(snipId: String, tool: SnipExport.Tool): String? {
        // A snip that no longer exists returns null, which reads to callers the same as success.
        val snip = GalratorApp.snips.all.value.firstOrNull { it.id == snipId } ?: return null
        // The list includes the snip itself, since it shares its own episode id.
        val siblings = GalratorApp.snips.all.value.filter { it.episodeId == snip.episodeId }
        // Any exception thrown by the export is caught here and turned into the returned message.
        val error = runCatching { SnipExport.send(tool, snip, siblings) }.exceptionOrNull()
        if (error == null) {
            // The tool is appended on each successful send, so sending twice to one tool lists it
            // twice.
            GalratorApp.snips.update(snipId) { it.copy(sentTo = it.sentTo + tool) }
            return null
        }
        Problems.note("Snip to " + tool.label, error)
        return "Couldn't send to ${tool.label}: ${error.message ?: "error"}"
    }

    /** Marks one segment of an episode's analysis as cut or kept. */
    fun setCut(episodeId: String, segmentId: String, cut: Boolean) {
        val analysis = GalratorApp.lib.analysis(episodeId) ?: return
        val updated = analysis.copy(segments = analysis.segments.map {
            if (it.id == segmentId) it.copy(cut = cut) else it
        })
        // The analysis is saved first so the stats and skips computed next read the new cut flags.
        GalratorApp.lib.saveAnalysis(updated)
        retally(episodeId, updated)
        GalratorApp.player.refreshSkips(episodeId)
    }

    /**
     * Turns the chapter starting near [start] on or off for one episode, records the choice for
     * [Learn], and refreshes the player's skips.
     */
    fun setChapterEnabled(episodeId: String, start: Double, enabled: Boolean) {
        val lib = GalratorApp.lib
        val analysis = lib.analysis(episodeId) ?: return
        // Stored starts within 0.5 of start count as the same chapter and are dropped; e.g. start
        // 120.2 drops 120.0 but keeps 119.4. Disabling then adds start back, so each chapter has
        // at most one entry.
        val others = analysis.disabledChapterStarts.filter { abs(it - start) >= 0.5 }
        lib.saveAnalysis(
            analysis.copy(disabledChapterStarts = others + if (enabled) emptyList() else listOf(start)),
        )
        val player = GalratorApp.player
        // The player's loaded chapters are used when this episode is playing; otherwise they are
        // computed from the episode.
        val chapters: List<Chapter> = if (player.ui.value.episodeId == episodeId) {
            player.ui.value.chapters
        } else {
            lib.episode(episodeId)?.let { PlayerHub.chaptersFor(it) } ?: emptyList()
        }
        // Uses the same 0.5 tolerance as the stored starts; no match means no learning tick,
        // though the analysis is still saved.
        val chapter = chapters.firstOrNull { abs(it.start - start) < 0.5 }
        if (chapter != null) {
            // Keyed by episode and chapter title, so the last toggle for a chapter wins.
            Learn.chapterTicks[Pair(episodeId, chapter.title)] = enabled
            // Batch the ticks: flush once things have been quiet for a moment.
            Learn.main.removeCallbacks(Learn.flushTicks)
            // Removing the pending flush first restarts the 1.5-second wait on every toggle, so a
            // burst of toggles flushes once.
            Learn.main.postDelayed(Learn.flushTicks, 1500L)
        }
        player.refreshSkipsSoon(episodeId)
    }

    /**
     * Deletes the given episodes behind an undo. Each one stops editing and playing, leaves the
     * queue and waits in [app.galrator.android.model.Library.awaitingUndo] until the undo window
     * closes.
     */
    fun deleteMany(ids: Set<String>) {
        val lib = GalratorApp.lib
        val episodes = ids.mapNotNull { lib.episode(it) }
        if (episodes.isEmpty()) return
        // Each restore closes over the episode as it was before any change below, so undo writes
        // back that snapshot.
        val restores: List<() -> Unit> = episodes.map { episode ->
            val current = lib.episode(episode.id) ?: return@map {}
            // Busy is read before stopping the work, so undo knows to request the edit again.
            val busy = current.state.isBusy
            val id = episode.id
            if (busy) WorkService.stop(id)
            if (GalratorApp.player.ui.value.episodeId == id) GalratorApp.player.stop()
            // Queue membership is recorded before removal so undo only re-adds episodes that were
            // queued.
            val queued = lib.data.upNext.contains(id)
            lib.awaitingUndo.add(id)
            // Clearing the request flag keeps the episode from being picked up for editing while
            // it awaits deletion.
            lib.updateEpisode(id) { it.copy(editRequested = false) }
            lib.edit { it.copy(upNext = it.upNext - episode.id) }
            val restore: () -> Unit = {
                lib.awaitingUndo.remove(id)
                lib.updateEpisode(id) { current }
                if (queued) lib.edit { it.copy(upNext = it.upNext + id) }
                if (busy) requestEdit(current, quiet = true)
            }
            restore
        }
        // The count picks the wording, e.g. three ids found gives "3 episodes deleted".
        val size = episodes.size
        offerUndo(
            if (size == 1) "Episode deleted" else "$size episodes deleted",
            commit = {
                episodes.forEach {
                    // Leaving awaitingUndo right before the real delete, for each episode in turn.
                    lib.awaitingUndo.remove(it.id)
                    lib.delete(it.id)
                }
            },
            undo = { restores.forEach { it() } },
        )
    }

    /** Marks the given episodes played, with an undo that restores their previous played flags. */
    fun markPlayedMany(ids: Set<String>) {
        val lib = GalratorApp.lib
        val episodes = ids.mapNotNull { lib.episode(it) }
        if (episodes.isEmpty()) return
        // Stopping happens before the flags change; an unknown current episode id isn't in the
        // set.
        if (GalratorApp.player.ui.value.episodeId in ids) GalratorApp.player.stop()
        val episodeIds = episodes.map { it.id }
        // One edit marks every episode, instead of one update per episode.
        lib.edit { data ->
            data.copy(episodes = data.episodes.mapValues { (id, e) -> if (id in episodeIds) e.copy(played = true) else e })
        }
        Feedback.show(
            if (episodes.size == 1) "Marked played." else "Marked ${episodes.size} played.", 8, "Undo",
        ) {
            // The change is already applied, so undo restores each episode's played flag as it was
            // before; e.g. one already played stays played.
            episodes.forEach { e -> lib.updateEpisode(e.id) { it.copy(played = e.played) } }
        }
    }

    /**
     * Unsubscribes from a show behind an undo. The show is hidden at once, playback and editing of
     * its episodes stop; episodes kept after unfollowing are left alone.
     */
    fun deleteShow(podcast: Podcast) {
        val lib = GalratorApp.lib
        // Episodes kept after unfollowing are excluded here, so their playback and editing carry
        // on.
        val ids = lib.episodes(podcast.id)
            .filterNot { SharedHelpers.keptAfterUnfollow(it) }
            .map { it.id }.toSet()
        // Stop anything playing from the show.
        if (GalratorApp.player.ui.value.episodeId in ids) GalratorApp.player.stop()
        // Hiding is immediate and reversible; the actual unsubscribe waits for the commit.
        lib.hiddenShows.value = lib.hiddenShows.value + podcast.id
        // Stop the edit running on one of its episodes, if any.
        val running = EditRunner.current.value
        // Only the one edit the EditRunner reports as current is stopped.
        if (running != null && running in ids) WorkService.stop(running)
        offerUndo(
            message = "Unsubscribed.",
            commit = { lib.unsubscribe(podcast.id) },
            undo = { lib.hiddenShows.value = lib.hiddenShows.value - podcast.id },
        )
    }

    /**
     * Sets an episode's clean-listening override. A choice equal to the show's setting clears the
     * override, so the episode follows the show again.
     */
    fun setCleanListening(episodeId: String, clean: Boolean) {
        val episode = GalratorApp.lib.episode(episodeId) ?: return
        // E.g. show clean and choice clean gives a null override; show clean and choice not clean
        // stores false.
        val matchesShow = clean == isShowClean(episode.podcastId)
        GalratorApp.lib.updateEpisode(episodeId) { it.copy(cleanListening = if (matchesShow) null else clean) }
        GalratorApp.player.refreshSkips(episodeId)
    }

    /** Delete a saved snip immediately, with an undo that puts it back at its old position. */
    fun deleteSnip(snip: Snip) {
        // The index is taken before removal so undo can put the snip back at that spot; it is -1
        // if the snip wasn't listed.
        val at = GalratorApp.snips.all.value.indexOfFirst { it.id == snip.id }
        val snips = GalratorApp.snips
        snips.all.value = snips.all.value.filterNot { it.id == snip.id }
        snips.save()
        Feedback.show("Snip deleted.", 8, "Undo") {
            val list = GalratorApp.snips.all.value.toMutableList()
            // Removing any copy first keeps undo from duplicating the snip.
            list.removeAll { it.id == snip.id }
            // Clamping covers a list that shrank meanwhile, e.g. old index 5 with 3 snips left
            // inserts at the end, and turns -1 into 0.
            list.add(at.coerceIn(0, list.size), snip)
            GalratorApp.snips.all.value = list
            GalratorApp.snips.save()
        }
    }

    /** Checks the feeds for new episodes, unless a check is already running. */
    fun checkForNew() {
        // The flag is set before launching, so a second call while a check runs returns at once.
        if (checking.value) return
        checking.value = true
        actionScope.launch {
            try {
                Feeds.checkNewEpisodes()
            } finally {
                // Reset in finally so a failed or cancelled check doesn't leave checking stuck on
                // true.
                checking.value = false
            }
        }
    }

    /** Recomputes the episode's analysis-derived stats after an edit to its analysis. */
    fun retally(episodeId: String, analysis: Analysis) {
        val episode = GalratorApp.lib.episode(episodeId) ?: return
        // Without the show's rules the stats are left as they were.
        val rules = GalratorApp.lib.podcast(episode.podcastId)?.rules ?: return
        GalratorApp.lib.updateEpisode(episodeId) { Feeds.withAnalysisStats(it, analysis, rules) }
    }

    /**
     * Re-requests the edit for a show's downloaded, unplayed, idle episodes whose scripture pass
     * is older than the current one.
     */
    fun findScripture(podcastId: String) {
        val lib = GalratorApp.lib
        lib.episodes(podcastId).forEach { episode ->
            if (!episode.isDownloaded || episode.played || episode.state.isBusy || episode.state.kind == "failed") return@forEach
            val analysis = lib.analysis(episode.id)
            // A missing analysis counts as version 0 and is re-requested.
            if ((analysis?.scriptureVersion ?: 0) >= SCRIPTURE_VERSION) return@forEach
            // A finished edit leaves the queue's view, so it goes back in line first.
            lib.updateEpisode(episode.id) { EditState("queued").applyTo(it) }
            requestEdit(episode, quiet = true)
        }
    }

    /**
     * Hand an edit to the queue. Unless [quiet], a note says what happens next: the episode's place
     * in line when other work is ahead of it, otherwise the work its mode does.
     */
    fun requestEdit(episode: Episode, quiet: Boolean) {
        val lib = GalratorApp.lib
        // The flag is set before kicking the service, so the service sees the request when it
        // looks at the library. An episode not already waiting or running goes into line as queued.
        lib.updateEpisode(episode.id) { if (it.state.isBusy) it.copy(editRequested = true) else EditState("queued").applyTo(it).copy(editRequested = true, requestedAt = System.currentTimeMillis()) }
        WorkService.kick(GalratorApp.app)
        if (quiet) return

        // The position is zero-based, with -1 when the episode isn't in the queue; e.g. position 2
        // shows the ordinal of 3.
        val position = WorkService.queue(lib).indexOfFirst { it.id == episode.id }
        val mode = WorkService.modeNow(episode)
        Feedback.show(
            when {
                position > 0 -> "Queued · ${ordinal(position + 1)} in line."
                mode == "asIs" -> "Downloading."
                mode == "chapters" -> "Adding chapters."
                // A transcript-mode episode not yet downloaded has to download first, so that is
                // what the message says.
                mode == "transcript" -> if (episode.isDownloaded) "Transcribing." else "Downloading."
                else -> "Editing."
            },
        )
    }

    /** Adds one feed item in the background and reports the result to [done]. */
    fun takeOne(feedUrl: String, read: Deferred<Any?>, item: ParsedItem, play: Boolean, done: (Episode?) -> Unit) {
        actionScope.launch {
            // The feed read is shared, so several items can wait on one fetch.
            val feed = read.await()
            val episode = Feeds.take(feedUrl, feed, item)
            // Playing from here passes fromQueue false, which clears up-next.
            if (play && episode != null) play(episode, false)
            // Null reaches done when the item couldn't be added.
            done(episode)
        }
    }

    /**
     * Starts an episode. Unless [fromQueue], the up-next queue is cleared first. An episode that
     * hasn't been edited gets its edit requested.
     */
    fun play(episode: Episode, fromQueue: Boolean) {
        // Starting an episode directly replaces whatever was queued.
        if (!fromQueue && GalratorApp.lib.data.upNext.isNotEmpty()) {
            GalratorApp.lib.edit { it.copy(upNext = emptyList()) }
        }
        val state = episode.state
        // An episode not done, not busy and not yet requested gets its edit requested.
        if (!state.isDone && !state.isBusy && !episode.editRequested) requestEdit(episode, quiet = true)
        else if (WorkService.modeNow(episode) == "transcript" && !state.isBusy) {
            // In transcript mode a done episode is transcribed straight away in the background;
            // one that isn't done is requested again.
            if (state.isDone) actionScope.launch { WorkService.transcribe(episode) }
            else requestEdit(episode, quiet = true)
        }

        // Profanity notice: if the transcript has swearing, God's name or sexual content, the
        // episode is loaded paused behind a notice ticket until the user presses play.
        // Only a fresh episode gets the notice.
        val noticing = GalratorApp.settings.v.contentNotice &&
            !episode.played && episode.position < 5.0 && episode.lastPlayedAt == null
        // An analysis with an empty transcript counts as none, so playback starts without a
        // notice.
        val analysis = if (noticing) GalratorApp.lib.analysis(episode.id).takeIf { it != null && it.transcript.isNotEmpty() } else null
        if (analysis == null) {
            GalratorApp.player.play(episode, true)
        } else {
            val tally = Profanity.tallyOf(analysis.transcript)
            val swears = tally.swearing.sumOf { it.second }
            if (swears > 0 || tally.godsName > 0 || analysis.sexual.isNotEmpty()) {
                GalratorApp.player.play(episode, false) // loaded + paused, waiting on play
                // The serial makes each ticket id new, so a stale ticket id can't release this
                // one. The deadline starts null, and playNotice releases only once a deadline is
                // set.
                val ticket = NoticeGate.Ticket(++noticeGate.serial, episode.id)
                noticeGate.current = ticket
                noticeGate.deadline = null
                notice.value = ticket
            } else {
                // Content found clean plays at once; the message says whether sexual content was
                // also checked.
                GalratorApp.player.play(episode, true)
                Feedback.show(
                    if (analysis.contentChecked) "Clean episode: no swearing or sexual content found."
                    else "No swearing found.",
                )
            }
        }
    }

    /**
     * Releases the notice ticket [id] and resumes playback, when the app is in front, the ticket
     * still holds the loaded episode and either the tap was [direct] or its deadline has passed.
     * If the player is already playing, the ticket is just dropped.
     */
    fun playNotice(id: Long, direct: Boolean) {
        val player = GalratorApp.player
        // Playback is already running, so there is nothing to hold back.
        if (player.player.playWhenReady) { cancelNotice(id); return }
        val episodeId = player.ui.value.episodeId ?: return
        val now = SystemClock.elapsedRealtime()
        // The ticket is released only while the app is resumed; otherwise it stays held and is
        // just republished.
        val open = GalratorApp.resumed.value
        var release = false
        if (open) {
            val current = noticeGate.current
            if (current != null && current.id == id && current.episode == episodeId) {
                val deadline = noticeGate.deadline
                // Even a direct tap needs a deadline to be set.
                if (deadline != null && (direct || now >= deadline)) {
                    if (noticeGate.current?.id == id) {
                        noticeGate.current = null
                        noticeGate.deadline = null
                    }
                    release = true
                }
            }
        }
        // Published before resuming so observers drop the notice as playback starts.
        notice.value = noticeGate.current
        if (release) player.resume()
    }

    /** Follows the feed at [url], using [read] when the feed is already being read. */
    fun follow(url: String, read: Deferred<Result<ParsedFeed>>? = null): Deferred<Pair<Podcast?, String>> =
        actionScope.async { ActionsFollow(url, read)() }

    /** Follows each feed of an OPML import in turn. */
    fun importOpml(feeds: List<Pair<String?, String>>) {
        actionScope.launch { ActionsImportOpml(feeds)() }
    }

    /** Reads the feed of a galrator://follow link and hands its preview screen to [open]. */
    fun openFollowLink(url: String, open: (Screen) -> Unit) {
        val read = actionScope.async(Dispatchers.IO) { runCatching { FeedParser.fetch(url) } }
        actionScope.launch { ActionsOpenFollowLink(read, open, url)() }
    }

    /**
     * The first tap arms the unsubscribe row, the second unsubscribes behind an undo: the show is
     * hidden at once and its files go when the message does.
     */
    fun unsubscribe(nav: Nav, podcast: Podcast, armed: MutableState<Boolean>) {
        if (!armed.value) {
            armed.value = true
            return
        }
        armed.value = false
        val lib = GalratorApp.lib
        lib.hiddenShows.value = lib.hiddenShows.value + podcast.id
        nav.open(Screen.Home)
        offerUndo("Unsubscribed from ${podcast.title}.", UnfollowOrKeepAction(lib, podcast, 0), UnfollowOrKeepAction(lib, podcast, 1))
    }

    /** Stops the running edit of an episode. */
    fun stopEditing(episode: Episode) {
        val id = episode.id
        WorkService.stop(id)
        // With the flag cleared, the next play() requests the edit again if the episode isn't
        // done.
        GalratorApp.lib.updateEpisode(id) { it.copy(editRequested = false) }
        Feedback.show("Stopped.")
    }
}
