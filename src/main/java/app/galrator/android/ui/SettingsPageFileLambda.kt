/*
 * Receives the document URI from a picker result and starts the import or export in the given
 * coroutine scope rather than inside the callback. A null URI, as returned when the picker is
 * cancelled, does nothing in either mode.
 */
package app.galrator.android.ui

import android.content.Context
import android.net.Uri

import app.galrator.android.GalratorApp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handles a picked document: classId 0 imports an OPML file, otherwise the
// subscriptions are exported to it.
class SettingsPageFileLambda(
    private val scope: CoroutineScope,
    private val context: Context,
    private val classId: Int
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        when (classId) {
            0 -> if (uri != null) scope.launch { readOpmlAndImport(context, uri) }

            else -> if (uri != null) {
                // The subscriptions are read as title-to-feed-URL pairs before the coroutine
                // starts, so the export writes the list as it stood when the file was picked.
                GalratorApp.app
                    .lib.shows()
                    .map { it.title to it.feedUrl }
                    .let { subs ->
                        scope.launch { exportShows(context, uri, subs) }
                    }
            }
        }
    }
}
