/*
 * Writes the shows as OPML text to the document at uri.
 */
package app.galrator.android.ui

import android.content.Context
import android.net.Uri

private fun writeShows(context: Context, uri: Uri, shows: ArrayList<Show>) {
    // Mode wt truncates any existing content first.
    context.contentResolver.openOutputStream(uri, "wt")!!.use {
        it.write(OPML.write(shows).toByteArray())
    }
}
