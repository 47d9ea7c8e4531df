/*
 * Draws one row of a show's episode preview: a title, a date and length line, and a button that
 * either acts on an episode already in the library or takes the parsed item into it. The row's
 * identity comes from an id built from the show's library podcast (or its feed URL) and the item's
 * guid (or its audio URL). That id then picks the library episode out of the shared `dataState`,
 * which decides what both the row click and the trailing button do.
 */
package app.galrator.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.galrator.android.Actions
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.feeds.ParsedFeed
import app.galrator.android.feeds.ParsedItem
import app.galrator.android.feeds.SearchResult
import app.galrator.android.model.Episode
import app.galrator.android.model.LibraryData
import app.galrator.android.takeOne

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/** A row of the show preview: one parsed item with its date and length, and an action to take it. */
internal class PreviewRowContent(
    private val nav: Nav,
    private val show: SearchResult,
    private val read: Deferred<Result<ParsedFeed>>,
    private val dataState: MutableState<LibraryData>,
    private val newMode: String,
) {
    @Composable
    operator fun invoke(pair: Pair<ParsedItem, Boolean>) {
        val item = pair.first
        val explicit = pair.second
        val podcasts = dataState.value.podcasts
        val scope = rememberCoroutineScope()
        // Keyed on `podcasts` so the id is rebuilt when the show is subscribed or removed. An item
        // with no audio URL gets a null id, so its row cannot be clicked and shows no button.
        val id = remember(item, podcasts) {
            val lib = GalratorApp.lib
            item.audioUrl?.let { audio ->
                val podId = lib.podcast(show.feedUrl)?.id ?: show.feedUrl
                // A blank guid falls back to the audio URL, so items without guids still get
                // distinct ids.
                val guid = item.guid.ifBlank { audio }
                Episode.makeId(podId, guid)
            }
        }
        // A non-null episode means this item is already in the library.
        val episode = id?.let { dataState.value.episodes[it] }
        Row(
            Modifier.fillMaxWidth().heightIn(min = Space.Row)
                .clickable(enabled = id != null) {
                    // A known episode starts playing. Otherwise the item is taken from the feed,
                    // and the episode screen `takeOne` passes back opens.
                    if (episode != null) Actions.play(episode, false)
                    else scope.launch { takeOne(read, false, { screen -> nav.open(screen) }, show.feedUrl, item) }
                }
                .padding(horizontal = Space.Margin, vertical = Space.RowPad),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // Items newer than 300 days get the short date form, and older ones get the full
                // "MMM d, yyyy" form. The length comes from the library episode's `brief` text
                // when that is not blank, otherwise from the feed duration in seconds. For
                // example, 4500 s rounds to 75 min and shows as "1 h 15 min", while 3540 s shows
                // as "59 min".
                val meta = listOfNotNull(
                    item.pubDate?.let { if (System.currentTimeMillis() - it < 300L * 24 * 60 * 60 * 1000) shortDate(it) else SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(it)) },
                    episode?.let { ep -> brief(ep).ifBlank { null } } ?: item.duration?.takeIf { it > 0 }?.let { s -> val m = Math.round(s / 60).toInt(); if (m >= 60) "${m / 60} h ${m % 60} min" else "$m min" },
                ).joinToString(" · ").withExplicit(explicit)
                Text(
                    meta,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 2.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    inlineContent = ExplicitMark,
                )
            }
            Spacer(Modifier.width(10.dp))
            if (episode != null) {
                RowAction(episode, nav)
            } else if (id != null) {
                // Remembered so the button keeps the same lambda across recompositions while the
                // show, feed, item and nav stay the same.
                val act = remember(show, read, item, nav) {
                    {
                        scope.launch { takeOne(read, true, { screen -> nav.open(screen) }, show.feedUrl, item) }
                        Unit
                    }
                }
                // Only the label and icon depend on `newMode`: "transcript" and "asIs" look alike,
                // and any unknown mode falls back to Edit.
                when (newMode) {
                    "chapters" -> RoundButton("Add chapters", act) { Icon(Icons.Filled.Add, contentDescription = null) }
                    "transcript" -> RoundButton("Get", act) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null) }
                    "asIs" -> RoundButton("Get", act) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null) }
                    else -> RoundButton("Edit", act) { Icon(Icons.Filled.Edit, contentDescription = null) }
                }
            }
        }
        // Every row is followed by a divider, whether or not it has an id.
        RowDivider()
    }
}
