/*
 * Writes the shows as OPML text to the document at uri.
 */
package app.galrator.android.ui

import android.content.Context
import android.net.Uri

internal fun writeShows(context: Context, uri: Uri, shows: List<Pair<String, String>>) {
    // Mode wt truncates any existing content first.
    context.contentResolver.openOutputStream(uri, "wt")!!.use {
        it.write(Opml.write(shows).toByteArray())
    }
}
