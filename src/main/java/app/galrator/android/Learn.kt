/*
 * Learns from the listener's chapter choices. A chapter switched off or on, or heard through, is
 * ticked by episode and title; once things have been quiet for a moment, flushTicks writes the
 * ticks into the show's rules: a chapter switched off becomes a "skippedChapter" lesson, and one
 * wanted again drops the lesson with its title.
 */
package app.galrator.android

import android.os.Handler
import android.os.Looper
import app.galrator.android.model.Lesson
import app.galrator.android.model.ShowRules

object Learn {
    /** Pending choices by (episode id, chapter title): false when switched off, true when wanted. */
    val chapterTicks = mutableMapOf<Pair<String, String>, Boolean>()

    /** The main thread, where the ticks are made and flushed. */
    val main = Handler(Looper.getMainLooper())

    /** Writes the pending ticks into the shows' rules and clears them. */
    val flushTicks = Runnable {
        val lib = GalratorApp.lib
        val ticks = chapterTicks.toMap()
        chapterTicks.clear()
        for ((key, wanted) in ticks) {
            val (episodeId, title) = key
            val episode = lib.episode(episodeId) ?: continue
            val rules = lib.podcast(episode.podcastId)?.rules ?: continue
            // Any lesson about this title goes first, so a title is learned once.
            val learn = { r: ShowRules ->
                val kept = StringUpdate(title, 0).invoke(r) as ShowRules
                if (wanted) kept else kept.copy(
                    lessons = kept.lessons + Lesson(kind = "skippedChapter", label = null, text = title, episodeTitle = episode.title),
                )
            }
            // Rules the tick leaves as they are are not written again.
            if (learn(rules) != rules) lib.updateRules(episode.podcastId, learn)
        }
    }
}
