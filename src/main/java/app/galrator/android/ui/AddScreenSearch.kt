/*
 * Runs a podcast search on the IO dispatcher and publishes the busy flag, hits and any error into
 * Compose state, then returns the list to its top.
 */
package app.galrator.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import app.galrator.android.feeds.SearchResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchFeeds(
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    q: String,
    results: MutableState<List<SearchResult>>,
    lazyListState: LazyListState,
) {
    busy.value = true
    // The message is cleared first so the check below can tell a failed search from one with no
    // hits.
    message.value = null
    val found =
        runCatching { withContext(Dispatchers.IO) { searchFeeds(q) } }
            .getOrElse {
                // A cancelled search leaves the state to the search that replaced it.
                if (it is CancellationException) throw it
                // A failed search shows its exception message and yields an empty list.
                message.value = it.message
                listOf()
            }
    results.value = found
    if (results.value.isEmpty() && message.value == null) message.value = "No podcasts found."
    busy.value = false
    runCatching { lazyListState.scrollToItem(0) }
}
