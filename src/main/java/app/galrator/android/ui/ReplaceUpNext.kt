/*
 * A library edit that puts a list of episode ids in place of Up Next: the playlist's Play (id 1)
 * queues the episodes after the one it starts.
 */
package app.galrator.android.ui

import app.galrator.android.model.LibraryData

internal class ReplaceUpNext(private val id: Int, private val ids: List<String>) : (LibraryData) -> LibraryData {
    override fun invoke(data: LibraryData): LibraryData = data.copy(upNext = ids)
}
