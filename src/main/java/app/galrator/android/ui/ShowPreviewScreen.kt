/*
 * The preview of a show not yet followed, opened from a search result or a follow link: the feed
 * is read once, and that read serves the details (ShowPreviewContentLambda), the episode rows
 * (PreviewRowContent) and the follow (PagingDeferredAction id 1).
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.feeds.FeedParser
import app.galrator.android.feeds.ParsedFeed
import app.galrator.android.feeds.SearchResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/** What the read feed adds to a search result: its artwork, how many episodes and its explicit flag. */
class ShowDetails(val artworkUrl: String?, val count: Int, val explicit: Boolean)

@Composable
fun ShowPreviewScreen(nav: Nav, result: SearchResult) {
    val scope = rememberCoroutineScope()
    // One read per feed; a failed read is kept as its Result, like Actions.openFollowLink's.
    val read = remember(result.feedUrl) {
        scope.async(Dispatchers.IO) { runCatching { FeedParser.fetch(result.feedUrl) } }
    }
    // Null while the feed loads, then the read's Result.
    val detailsState = remember(result.feedUrl) { mutableStateOf<Result<ParsedFeed>?>(null) }
    LaunchedEffect(read) { detailsState.value = read.await() }
    val parsed = detailsState.value?.getOrNull()
    val details = parsed?.let { ShowDetails(it.artworkUrl, it.items.size, it.explicit == true) }
    val adding = remember { mutableStateOf(false) }
    val data = GalratorApp.lib.state.asMutableState()
    val newMode = GalratorApp.settings.v.newShowMode
    val row = remember(nav, result, read, newMode) { PreviewRowContent(nav, result, read, data, newMode) }
    Column(Modifier.fillMaxSize()) {
        Header("", nav::back, "Back") {}
        LazyColumn(Modifier.weight(1f)) {
            item { ShowPreviewContentLambda(scope, result, read, nav, details, detailsState, adding)() }
            if (parsed != null) {
                item { FixedContent.latestEpisodesHeading() }
                items(parsed.items) { item -> row(item to parsed.explicitOf(item)) }
            }
        }
    }
}
