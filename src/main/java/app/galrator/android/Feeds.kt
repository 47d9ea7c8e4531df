/*
 * Reading feeds for new episodes, in the foreground (Actions.checkForNew) and on a schedule
 * (RefreshWorker through WorkManager, every Settings.refreshHours), and the episode stats an
 * analysis gives: what the rules cut, how long that saves, and the chapters.
 */
package app.galrator.android

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.galrator.android.edit.WorkService
import app.galrator.android.feeds.ParsedFeed
import app.galrator.android.feeds.ParsedItem
import app.galrator.android.model.Analysis
import app.galrator.android.model.Episode
import app.galrator.android.model.Library
import app.galrator.android.model.ShowRules
import java.util.concurrent.TimeUnit

object Feeds {
    /** Reads every followed feed and says what it found. */
    suspend fun checkNewEpisodes() = ActionsCheckForNew()()

    /** The episode with the stats of [analysis] under [rules]: cuts, time saved and chapters. */
    fun withAnalysisStats(episode: Episode, analysis: Analysis, rules: ShowRules): Episode {
        val cut = analysis.segments.filter { it.isSkipped(rules) }
        return episode.copy(state = episode.state.copy(savedSeconds = cut.sumOf { it.duration }, cuts = cut.size,
            chapters = analysis.chapters(rules.chapterMode).size))
    }

    /** Adds [item] of the feed read [feed] (a ParsedFeed, or the Result of reading one). */
    fun take(feedUrl: String, feed: Any?, item: ParsedItem): Episode? {
        val parsed = (if (feed is Result<*>) feed.getOrNull() else feed) as? ParsedFeed ?: return null
        return runCatching { GalratorApp.lib.addOne(feedUrl, parsed, item) }.getOrNull()
    }
}

/** The message after a feed check: what was new, and what failed or couldn't be reached. */
fun checkedText(checked: Library.Checked, online: Boolean): String = when {
    !online -> "You're offline."
    checked.failed > 0 && checked.failed == checked.shows -> "Couldn't check the feeds."
    checked.new == 0 -> if (checked.failed > 0) "Nothing new. ${checked.failed} couldn't be checked." else "Nothing new."
    else -> (if (checked.new == 1) "1 new episode." else "${checked.new} new episodes.") +
        if (checked.failed > 0) " ${checked.failed} couldn't be checked." else ""
}

/** Reads the feeds every Settings.refreshHours, replacing an earlier schedule. */
fun scheduleRefresh(context: Context) {
    val hours = GalratorApp.settings.v.refreshHours.toLong().coerceAtLeast(1)
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        "refresh", ExistingPeriodicWorkPolicy.UPDATE,
        PeriodicWorkRequestBuilder<RefreshWorker>(hours, TimeUnit.HOURS).build(),
    )
}

/** The scheduled feed check: new episodes of shows set to auto-edit are queued. */
class RefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        if (Move.state != Move.State.NONE) return Result.success()
        GalratorApp.lib.refreshAll()
        WorkService.kick(applicationContext)
        return Result.success()
    }
}
