/*
 * Renders an episode's header in Compose: the title, one status line, and optionally a button that
 * opens the reader. The class is itself a composable function value, so its constructor captures
 * every input and invoke draws them. The status line joins the show name, the publication date and
 * a status text chosen by the episode's state kind. The queued, done and running states each build
 * their own phrase from the episode state, the library and the work service.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.edit.WorkService
import app.galrator.android.model.Episode
import app.galrator.android.model.Podcast
import app.galrator.android.model.ShowRules

/** Episode header: title, a dot-separated status line and, when it applies, the reader button. */
internal class EpisodeScreenLambda(
    val episode: Episode, val podcast: Podcast?, val savedTime: Double, val rules: ShowRules?, val playingThis: Boolean, val nav: Nav,
) : @Composable () -> Unit {
    /** Rounded whole minutes as "N min", or "H h M min" from an hour up. */
    private fun fmt(seconds: Double): String {
        // Math.round rounds half up to whole minutes, so 3725 s is 62.08 min, which rounds to 62
        // and gives "1 h 2 min", and 90 s gives "2 min".
        val minutes = Math.round(seconds / 60).toInt()
        return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
    }

    /**
     * The checks run in order: a pending retry wins over a Wi-Fi hold, and a Wi-Fi hold wins over
     * the queue position.
     */
    private fun queuedText(): String {
        val ep = episode
        return when {
            (ep.retryAt ?: 0L) > System.currentTimeMillis() ->
                if (ep.state.message == "Free daily limit reached. It resets at midnight Pacific.")
                    "Free daily limit · resets midnight Pacific" else "${ep.state.message} · trying again at ${java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(java.util.Date(ep.retryAt!!))}"
            WorkService.heldForWifi(ep) -> "Waiting for Wi-Fi"
            else -> {
                // position in the edit queue; -1 when not found
                val i = WorkService.queue(GalratorApp.lib).indexOfFirst { it.id == ep.id }
                // The front of the queue reads as next; otherwise i + 1 turns the zero-based index
                // into a place in line, so index 2 becomes place 3.
                if (i <= 0) "Waiting to edit (next)" else "Waiting · ${ordinal(i + 1)} in line"
            }
        }
    }

    @Composable
    override fun invoke() {
        val ep = episode
        // the "Saves …" figure is only added when no saved time was passed in
        val saved = savedTime < 1.0
        val remaining = if (ep.isInProgress) ep.remaining else ep.duration
        // This is null when neither remaining nor total time is known, so the length part drops
        // out of the status line; 1800 s in progress becomes "30 min left".
        val length = remaining?.let { fmt(it.toDouble()) + if (ep.isInProgress) " left" else "" }
        Column(
            modifier = Modifier.padding(start = Space.Margin, top = 16.dp, end = Space.Margin, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(ep.title, style = MaterialTheme.typography.titleLarge)
            // Only the state-specific text gets non-breaking spaces, so each of its phrases stays
            // on one line; blank parts such as a missing show name are dropped before the parts
            // are joined with " · ".
            Text(listOf(podcast?.title?.let { shortShowName(it) } ?: "", shortDate(ep.pubDate), when (ep.state.kind) {
                "failed" -> ep.state.message
                "queued" -> queuedText()
                "done" -> {
                    val savesText = if (saved) {
                        var s = ep.state.savedSeconds
                        if (s <= 0.0 && ep.state.isDone) {
                            // not reported by the edit: add up the segments the show's rules skip
                            val showRules = GalratorApp.lib.podcast(ep.podcastId)?.rules
                            val analysis = GalratorApp.lib.analysisIfLoaded(ep.id)
                            if (showRules != null && analysis != null) {
                                s = analysis.segments.filter { it.isSkipped(showRules) }.sumOf { it.duration }
                            }
                        }
                        // A saving of 95 s shows as "Saves 2 min", 45.7 s is truncated to "Saves
                        // 45 s", and zero or less adds nothing.
                        if (s >= 60) "Saves ${fmt(s)}" else if (s > 0) "Saves ${s.toInt()} s" else null
                    } else null
                    // With no cuts, the current mode decides the text: an episode kept as is says
                    // so, chapter and transcript modes add nothing, and any other mode reports "No
                    // cuts".
                    val cuts = if (ep.state.cuts > 0) {
                        "${ep.state.cuts} cut${if (ep.state.cuts == 1) "" else "s"}"
                    } else when (WorkService.modeNow(ep)) {
                        "asIs" -> "As is"
                        "chapters", "transcript" -> null
                        else -> "No cuts"
                    }
                    val chaps = if (ep.state.chapters > 0) "${ep.state.chapters} chapter${if (ep.state.chapters == 1) "" else "s"}" else null
                    listOfNotNull(savesText, cuts, chaps, length).joinToString(" · ")
                }
                "running" -> listOfNotNull(
                    ep.state.step + (if (ep.state.progress >= 0) " ${(ep.state.progress * 100).toInt()}%" else ""),
                    ep.state.eta.takeIf { it > 0 }?.let { "about ${fmt(maxOf(60.0, it))} left" },
                ).joinToString(" · ")
                else -> listOfNotNull(length,
                    if (ep.isDownloaded) "downloaded" else null).joinToString(" · ")
            }.replace(' ', '\u00a0')).filter { !it.isBlank() }.joinToString(" · ").withExplicit(ep.explicit),
                inlineContent = ExplicitMark,
                style = MaterialTheme.typography.labelMedium)
            // the reader button shows for downloaded episodes or shows edited by transcript or kept as is
            val showReader = ep.isDownloaded ||
                rules?.mode == "transcript" || rules?.mode == "asIs"
            if (showReader) {
                // Opens the reader for this episode and passes whether it is the one now playing;
                // the same flag shapes the button's content.
                Button(onClick = { nav.openReader(episode, playingThis) },
                    modifier = Modifier.padding(top = 6.dp)) {
                    episode.EpisodeButtonContent(playingThis)
                }
            }
        }
    }
}
