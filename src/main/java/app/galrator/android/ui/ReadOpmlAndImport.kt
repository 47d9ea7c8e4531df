/*
 * Reads the chosen document as text, then parses and imports it. An unreadable file and a parse
 * failure end in the same message.
 */
package app.galrator.android.ui

import android.content.Context
import android.net.Uri

import app.galrator.android.Actions

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the picked file off the main thread, parses it here and hands the shows to Actions.
suspend fun readOpmlAndImport(
    context: Context,
    uri: Uri,
) {
    val text =
        withContext(Dispatchers.IO) {
            // A null stream, or one that can't be opened or read, gives null text. The stream is
            // closed after reading and decoded as UTF-8.
            runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() } }.getOrNull()
        }
    if (text == null) {
        Feedback.show("That file isn't an OPML export.")
        return
    }
    // Only parsing sits inside runCatching, so a failure in importOpml is not caught here.
    runCatching { Opml.parse(text) }
        .onSuccess { Actions.importOpml(it) }
        .onFailure { Feedback.show("That file isn't an OPML export.") }
}
