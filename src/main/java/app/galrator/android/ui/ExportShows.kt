/*
 * Saves the shows to a chosen file off the main thread and reports the outcome.
 */
package app.galrator.android.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportShows(context: Context, uri: Uri, shows: List<Pair<String, String>>) {
    // Any failure gives one fixed message; on success a count of 1 reads 1 show, 3 reads 3 shows.
    runCatching { withContext(Dispatchers.IO) { writeShows(context, uri, shows) } }
        .onSuccess { Feedback.show("${if (shows.size == 1) "1 show" else "${shows.size} shows"} saved") }
        .onFailure { Feedback.show("Couldn't save the file") }
}
