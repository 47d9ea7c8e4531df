/*
 * Runs one of two library actions chosen by flag. One marks the targets unplayed through a library
 * edit and reports how many were marked. The other deletes downloads for targets still dismissed
 * in the library, then clears all target ids from awaitingUndo.
 */
package app.galrator.android

import app.galrator.android.feeds.EpisodesEdit
import app.galrator.android.model.Episode
import app.galrator.android.model.Library
import app.galrator.android.ui.Feedback

// flag 0 marks the episodes unplayed; any other value finishes a dismissal once undo has expired
class EpisodeBatchAction(private val library: Library, private val targets: ArrayList<Episode>, private val flag: Int) : () -> Unit {
    override fun invoke() = when (flag) {
        0 -> {
    library.edit(EpisodesEdit(2, targets))
    // One target gives "Marked unplayed."; three give "Marked 3 unplayed."
    Feedback.show(if (targets.size == 1) "Marked unplayed." else "Marked ${targets.size} unplayed.")
        }
        else -> {
    // Re-reads each episode from the library, so targets no longer dismissed keep their downloads.
    val dismissed = targets.filter { library.episode(it.id)?.dismissed == true }
    library.deleteDownloads(dismissed.map { it.id })
    library.awaitingUndo.removeAll(targets.map { it.id }.toSet())
    Unit
        }
    }
}
