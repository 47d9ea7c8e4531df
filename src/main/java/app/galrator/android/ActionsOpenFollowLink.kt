/*
 * Waits for a pending feed read and opens a preview screen for it. It shows an error instead when
 * the read failed or produced nothing.
 */
package app.galrator.android

import app.galrator.android.feeds.ParsedFeed
import app.galrator.android.feeds.SearchResult
import app.galrator.android.ui.Feedback

import kotlinx.coroutines.Deferred

class ActionsOpenFollowLink(
    private val read: Deferred<Result<ParsedFeed>>,
    private val open: (Screen) -> Unit,
    private val feedUrl: String,
) {
    suspend operator fun invoke() {
            // A failed Result becomes null and takes the error branch.
            val parsed = read.await().getOrNull()
            if (parsed == null) {
                Feedback.show("Couldn't open that feed.")
            } else {
                // A blank feed title falls back to the URL, and an unknown explicit flag counts as
                // not explicit.
                open(
                    Screen.ShowPreview(
                        SearchResult(
                            title = parsed.title.ifBlank { feedUrl },
                            author = parsed.author,
                            feedUrl = feedUrl,
                            artworkUrl = parsed.artworkUrl,
                            explicit = parsed.explicit == true,
                        )
                    )
                )
            }
    }
}
