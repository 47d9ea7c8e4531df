/*
 * Subscribes to a feed URL, using an already started feed read when there is one, and reports the
 * outcome. On success, the message names the show and what the work service's current rules will
 * do with its newest episode. Any failure is noted and summarised.
 */
package app.galrator.android

import app.galrator.android.edit.WorkService
import app.galrator.android.feeds.ParsedFeed
import app.galrator.android.model.Podcast
import app.galrator.android.model.Problems
import app.galrator.android.ui.Feedback

import kotlinx.coroutines.Deferred

class ActionsFollow(private val url: String, private val read: Deferred<Result<ParsedFeed>>?) {
    suspend operator fun invoke(): Pair<Podcast?, String> {
            Feedback.show("Adding…", 30)
        val result = runCatching {
                val lib = app.lib
                // A missing or failed read passes null to subscribe instead of aborting.
                val parsed = read?.await()?.getOrNull()
                lib.subscribe(url, true, parsed)
        }
            result.exceptionOrNull()?.let { Problems.note("Subscribe", it) }
            // Any mode other than the three named ones is described as editing.
            val message =
                result.fold(
                    onSuccess = {
                        val mode = WorkService.rulesNow(it.rules).mode
                        val next =
                            when (mode) {
                                "chapters" -> "Adding chapters to the newest."
                                "transcript" -> "Transcribing the newest."
                                "asIs" -> "Downloading the newest."
                                else -> "Editing the newest."
                            }
                        "Following ${it.title}. $next"
                    },
                    onFailure = { "Couldn't subscribe: ${it.message ?: it.javaClass.simpleName}" },
                )
            Feedback.show(message)
        // The podcast is null on failure, and the message is returned in both cases.
        return Pair(result.getOrNull(), message)
    }
}
