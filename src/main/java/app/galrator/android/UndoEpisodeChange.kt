/*
 * Undoes an earlier episode change: clears the pending-undo mark, restores the episode from the
 * previous snapshot, and optionally puts it back on Up Next.
 */
package app.galrator.android


import app.galrator.android.model.Episode
import app.galrator.android.model.Library

import app.galrator.android.edit.WorkService

class UndoEpisodeChange(
    private val library: Library,
    private val episode: Episode,
    private val addToUpNext: Boolean,
    private val previous: Episode,
    private val restore: Boolean,
) : () -> Unit {

    override fun invoke() {
        val id = episode.id
        library.awaitingUndo.remove(id)
        library.updateEpisode(id, FlaggedUpdate(previous, restore, 0))
        if (addToUpNext) {
            // Uses UpNextChange case 1, which appends the id to the end of Up Next rather than
            // at its old position.
            library.edit(UpNextChange(episode, 1))
        }
        // Restart pending edit work that the undo brought back.
        if (previous.editRequested && !previous.state.isDone) {
            WorkService.kick(GalratorApp.app)
        }
    }
}
