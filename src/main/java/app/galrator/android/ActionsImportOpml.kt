/*
 * Subscribes to each feed URL in turn, ignoring its title and showing progress, then reports how
 * many succeeded.
 */
package app.galrator.android

import app.galrator.android.ui.Feedback
import kotlinx.coroutines.CancellationException

class ActionsImportOpml(private val feeds: List<Pair<String?, String>>) {
    suspend operator fun invoke() {
        var added = 0
        feeds.forEachIndexed { index, (_, url) ->
            Feedback.show("Importing ${index + 1} of ${feeds.size}…", 60)
            // Failures are skipped so the rest still import; a cancelled import stops.
            if (runCatching { app.lib.subscribe(url, false, null) }.onFailure { if (it is CancellationException) throw it }.isSuccess) added++
        }
        Feedback.show("Imported $added of ${feeds.size} shows.")
    }
}
