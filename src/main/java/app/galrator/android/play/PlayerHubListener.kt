/*
 * Reacts to Media3 player events for a PlayerHub, reading and writing the hub's shared state: its
 * ui flow, the sleep-timer fields, the fade and ticker jobs, and the sleep gain. Play and pause
 * changes freeze or reseat the sleep deadline, save the position, flush the tallies and restart
 * the ticker. When an episode ends, it is marked played and a successor is loaded, from the queue
 * first, then from the feed, and otherwise the player stops. Jumps re-apply muting, and a failed
 * stream falls back to a local file when one exists.
 */
package app.galrator.android.play

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import app.galrator.android.Actions
import app.galrator.android.GalratorApp
import app.galrator.android.model.Episode
import app.galrator.android.model.Problems
import app.galrator.android.ui.Feedback
import kotlinx.coroutines.launch

internal class PlayerHubListener(private val hub: PlayerHub) : Player.Listener {

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Pausing freezes the sleep timer's countdown. On resume, reseat the deadline from
            // the frozen remainder so the paused time does not count toward the timer.
            val current = hub.ui.value
            val ui = hub.ui
            if (!isPlaying && current.sleepAt != null) {
                // The remainder is set only once per pause, so repeated not-playing callbacks
                // cannot shrink it, and coerceAtLeast turns a deadline already passed into zero.
                // For example, a deadline 90 000 ms ahead freezes 90 000.
                if (hub.sleepLeftWhilePaused == null) {
                    hub.sleepLeftWhilePaused = (current.sleepAt - System.currentTimeMillis()).coerceAtLeast(0)
                }
                val v = current.copy(sleepPausedLeftMs = hub.sleepLeftWhilePaused)
                ui.value = v
                // Pause mid-fade. Reset the volume for consistency.
                hub.fade?.cancel()
                hub.sleepGain = 1f
                // The restored full gain is pushed at once at the current position, converted from
                // milliseconds to seconds, so 12 500 ms becomes 12.5.
                hub.applyMute(hub.player.getCurrentPosition() / 1000.0)
            } else if (isPlaying && hub.sleepLeftWhilePaused != null) {
                // The frozen remainder becomes a fresh deadline, so resuming at time T with 90 000
                // ms frozen sets sleepAt to T + 90 000. The non-null assertion rests on the check
                // in the condition above.
                val v = current.copy(sleepAt = System.currentTimeMillis() + hub.sleepLeftWhilePaused!!, sleepPausedLeftMs = null)
                ui.value = v
                hub.sleepLeftWhilePaused = null
            }
            hub.refresh()
            hub.savePosition()
            // Write the accumulated tallies whenever playback stops.
            if (!isPlaying) hub.flushTallies()
            if (isPlaying) {
                hub.startService()
                // Restart the progress ticker; cancel any existing one first so only one runs.
                hub.ticker?.cancel()
                hub.ticker = hub.scope.launch { startTicker(hub) }
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            // A play request clears any pending notice.
            if (playWhenReady) Actions.cancelNotice(null)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Ignore state changes caused by an intentional stop.
            if (hub.stopping) return
            // The episode ended: mark it played and move on to the next one, if any.
            if (playbackState != Player.STATE_ENDED) return
            val uiState = hub.ui.value
            // With no current episode there is nothing to mark or advance from.
            val endedId = uiState.episodeId ?: return
            // Reaching the end of the last chapter counts as having heard it.
            val chapter = hub.trackChapter?.toInt()
            // Only the last chapter is marked here, and nothing is marked when trackChapter is
            // null.
            if (chapter != null && chapter == uiState.chapters.lastIndex) hub.markHeard(chapter)
            val lib = GalratorApp.lib
            lib.markPlayed(endedId, true)
            // An end-of-episode sleep timer is spent now. Capture the flag before clearing it, so
            // the next episode is loaded without starting.
            val sleepEndOfEpisode = hub.ui.value.sleepEndOfEpisode
            val clear = hub.ui.value.copy(sleepEndOfEpisode = false)
            hub.ui.value = clear
            val v = GalratorApp.settings.v
            // The first queued episode that is not the one that ended and is neither played nor dismissed.
            val upNext = lib.data.upNext
            // Queue ids whose episode can no longer be found are skipped, along with the ended,
            // played and dismissed ones.
            val nextUp = upNext.firstNotNullOfOrNull { id ->
                lib.episode(id)?.takeIf { it.id != endedId && !it.played && !it.dismissed }
            }
            if (nextUp != null) {
                lib.edit { it.dequeue(nextUp.id) }
                // An episode that is not yet edited, is not being worked on and has no pending
                // request gets an edit request before playback starts.
                if (!nextUp.state.isDone && !nextUp.state.isBusy && !nextUp.editRequested) Actions.requestEdit(nextUp, true)
                // With an end-of-episode sleep set, the episode is loaded without starting, and
                // the notice reads "Up next" instead of "Playing next".
                hub.play(nextUp, autoPlay = !sleepEndOfEpisode)
                Feedback.show((if (sleepEndOfEpisode) "Up next: " else "Playing next: ") + nextUp.title, 6)
                return
            }
            // Nothing usable is left in the queue, so empty it and pick from the feed instead.
            if (upNext.isNotEmpty()) lib.edit { it.emptyQueue() }
            fun Episode.ready() = id != endedId && isDownloaded && state.isDone
            // The preferred pick is a downloaded, edited episode other than the ended one, in the
            // user's feed order. Failing that, it is the first downloaded one in plain feed order,
            // even if it is not yet edited.
            val next = lib.sortFeed(v.feedSort, lib.myFeed().filter { it.ready() }).firstOrNull()
                ?: lib.myFeed().firstOrNull { it.id != endedId && it.isDownloaded }
            if (next != null) {
                // Start it only with continuous playback on, an edited episode and no pending sleep.
                val autoPlay = v.continuousPlayback && next.state.isDone && !sleepEndOfEpisode
                hub.play(next, autoPlay = autoPlay)
                Feedback.show((if (autoPlay) "Playing next: " else "Up next: ") + next.title, 6)
                return
            }
            // Nothing remains, so the player returns to idle.
            hub.stop()
            Feedback.show("Finished.")
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Re-apply muting for the new position after any jump.
            hub.applyMute(hub.player.getCurrentPosition() / 1000.0)
        }

        override fun onPlayerError(error: PlaybackException) {
            // When streaming fails and the episode is already on disk, continue from the local file.
            Problems.note("Playback", error)
            // Errors with no current episode, or with one the library no longer has, are only
            // noted.
            val id = hub.ui.value.episodeId ?: return
            val lib = GalratorApp.lib
            val episode = lib.episode(id) ?: return
            val local = lib.localFile(episode)
            // The local file is used only when the failed source was a stream. A failure while
            // already playing from disk goes straight to the message below.
            val streaming = hub.isStreaming()
            if (streaming && local != null) {
                hub.continueFromFile(episode, local)
                return
            }
            // Keep the position the listener reached and state the problem in plain language.
            hub.savePosition()
            hub.refresh()
            Feedback.show(if (streaming) "Couldn't stream this episode. Play it again once it has downloaded." else "Couldn't play this episode.")
        }
    }
