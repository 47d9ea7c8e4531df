/*
 * Composes the show preview as a padded outer column holding a row and a full-width add button;
 * the row holds the artwork and an inner text column with the title, an optional author and a
 * status line. The status line is derived from detailsState and details. The button's click
 * handler is remembered across recompositions.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.galrator.android.Artwork
import app.galrator.android.Nav
import app.galrator.android.feeds.SearchResult
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.text.TextMMD
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Body of the show preview: artwork, title and author, the episode count (or the loading or
 * failure state) with an explicit mark, and a full-width button that is disabled while the show
 * is being added.
 */
class ShowPreviewContentLambda(
    val scope: CoroutineScope,
    val show: SearchResult,
    val read: Deferred<*>,
    val nav: Nav,
    val details: ShowDetails?,
    val detailsState: MutableState<*>,
    val addingState: MutableState<*>,
) {
    @Composable
    operator fun invoke() {
        val margin = Space.Margin
        val gap = 12.dp
        // The gap of 12 is used twice, for the padding passed here and for the spacing between
        // the outer column's children, so changing it moves both.
        val modifier = Modifier.padding(margin, 16.dp, margin, gap)
        // Children of the outer column sit 12 apart and line up at the start edge.
        Column(modifier, Arrangement.spacedBy(gap), Alignment.Start) {
            // The row adds no spacing between the artwork and the text; the 12 gap comes from the
            // start padding the text column gets.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The search result's artwork wins, and details only fill in when it is missing;
                // with neither, a null URL is passed on.
                val artworkUrl = show.artworkUrl ?: details?.artworkUrl
                Artwork(artworkUrl, Modifier.size(96.dp), 4.dp, 256)

                val textModifier = Modifier.padding(start = gap)
                // Title, author and status are stacked 4 apart.
                Column(textModifier, Arrangement.spacedBy(4.dp), Alignment.Start) {
                    TextMMD(
                        show.title, overflow = TextOverflow.Ellipsis, maxLines = 3,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // An empty or whitespace-only author produces no text at all.
                    if (!show.author.isBlank()) {
                        TextMMD(
                            show.author, overflow = TextOverflow.Ellipsis, maxLines = 2,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }

                    // No result yet means the feed is still loading; a result without details means
                    // it failed.
                    val status = if (detailsState.value == null) {
                        "Loading\u2026"
                    } else if (details == null) {
                        "Couldn't load the feed."
                    } else {
                        // Locale.US fixes the grouping separator: a count of 1 gives "1 episode", 0
                        // gives "0 episodes" and 1234 gives "1,234 episodes".
                        val count = details.count
                        if (count == 1) "1 episode" else String.format(Locale.US, "%,d episodes", count)
                    }
                    // The explicit flag is true when the search result says explicit, or when
                    // details have loaded and say explicit; while loading or after a failure only
                    // the search result counts.
                    val statusText = status.withExplicit(show.explicit || details != null && details.explicit)
                    TextMMD(statusText, inlineContent = ExplicitMark, style = MaterialTheme.typography.labelMedium)
                }
            }

            // The button is enabled only while addingState holds false.
            val enabled = !(addingState.value as Boolean)
            val buttonModifier = Modifier.fillMaxWidth()
            // The handler is remembered while the scope, show, read and nav stay the same.
            val onClick = remember(scope, show, read, nav) {
                PagingDeferredAction(scope, addingState, show, read, nav, 1)
            }
            @Suppress("UNCHECKED_CAST")
            val function = onClick as () -> Unit
            ButtonMMD(function, buttonModifier, enabled) { TextMMD("Follow") }
        }
    }
}
