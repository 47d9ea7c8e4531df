/*
 * Shows an editing screen for a snip. It loads the episode's transcript lines off the main thread
 * through around and seeds a selected line range from the suggestion it returns.
 * SnipEditScreenItem rows then widen that range when tapped. The range and touched states are
 * shared with every row, and once touched is set, a suggestion that arrives later no longer
 * overwrites the user's pick. The snip's start and end times come from the first and last selected
 * lines, and Done hands them, with the lines, to save.
 */
package app.galrator.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.model.Line
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SnipEditScreen(nav: Nav, episodeId: String, at: Double, title: String) {
    val vm: RootViewModel = viewModel()
    val lib = vm.lib
    val settings = vm.settings
    // Keyed on episode and position, so the earlier snip at this point is looked up once per pair.
    // It is null when none exists, and save then passes a null id.
    val old = remember(episodeId, at) { GalratorApp.snips.snip(episodeId, at) }
    // The transcript is read off the main thread.
    val nearby by produceState<Pair<List<Line>, IntRange>?>(null, episodeId, at) {
        value = withContext(Dispatchers.IO) { around(at, old, lib.analysis(episodeId)) }
    }
    // Until loading finishes, nearby is null, so lines is empty and the list shows nothing.
    val lines = nearby?.first.orEmpty()
    // Starts empty, so no row is highlighted before the suggestion arrives.
    val range = remember { mutableStateOf(IntRange.EMPTY) }
    // Set by the first tap in any row.
    val touched = remember { mutableStateOf(false) }
    // Apply the suggested selection unless the user already picked lines.
    LaunchedEffect(nearby) {
        val initial = nearby?.second
        if (!touched.value && initial != null) {
            range.value = initial
        }
    }
    // Index of the first line still running at the snip time. For example, lines ending at 10.0
    // and 12.5 with at = 11 give 1. It is -1 when every line ended earlier, and then no row gets
    // the marker.
    val playing = lines.indexOfFirst { it.end > at }
    // The start time is the start of the line at the range's first index, and the end time is the
    // end of the line at its last index. Either falls back to at when that index lies outside
    // lines.
    val start = lines.getOrNull(range.value.first)?.start ?: at
    val end = lines.getOrNull(range.value.last)?.end ?: at
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Edit snip",
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                style = MaterialTheme.typography.titleMedium
            )
            // The handler reads range when pressed, while start and end are the values from this
            // composition.
            TextButton(onClick = save(nav, episodeId, start, end, lines, old, range)) {
                Text("Done")
            }
        }
        // An empty title falls back to a generic phrase.
        Text("This clip moved to match " + title.ifEmpty { "what you heard" },
            modifier = Modifier.padding(start = 20.dp, top = 6.dp, end = 20.dp),
            color = MaterialTheme.colorScheme.outline
        )
        Text("What will be sent",
            modifier = Modifier.padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 4.dp))
        Surface(modifier = Modifier.padding(horizontal = 12.dp).fillMaxWidth().weight(1f),
            shape = RoundedCornerShape(6.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
        ) {
            LazyColumn {
                // Each row receives the shared range and touched state, so it can change the
                // selection itself.
                itemsIndexed(lines) { index, line ->
                    SnipEditScreenItem(index, line, range, touched, playing, settings.cleanListening, settings)
                }
            }
        }
    }
}
