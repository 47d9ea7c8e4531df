/*
 * Renders one lazy-list row for the add screen. The row's status line is chosen from the shared
 * busy, message and results states. When none of them has anything to report, the row instead
 * offers a button that launches the import document picker.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.galrator.android.feeds.SearchResult

// Shows search progress, a message or the result count; with nothing to report it offers
// an OPML import instead.
@Composable
fun LazyItemScope.AddScreenItem(
    busy: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    results: androidx.compose.runtime.MutableState<List<SearchResult>>,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    focus: androidx.compose.ui.focus.FocusManager,
    opml: androidx.activity.compose.ManagedActivityResultLauncher<String, android.net.Uri?>,
) {
    // Busy wins over a message, and a message wins over the count, so a pending search hides a
    // stale error.
    val status =
        when {
            busy.value -> "Searching…"
            message.value != null -> message.value
            // For example, one result reads "1 result" and three read "3 results".
            results.value.isNotEmpty() -> if (results.value.size == 1) "1 result" else "${results.value.size} results"
            else -> null
        }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.material3.Text(
            text = status ?: "Or bring your shows from another app:",
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
        )
        // The button appears only when the search is idle, there is no message and the result list
        // is empty.
        if (status == null) {
            OutlinedButton(onClick = {
                keyboard?.hide()
                focus.clearFocus()
                opml.launch("*/*")
            }) { androidx.compose.material3.Text("Import from another app") }
        }
    }
    Hairline()
}
