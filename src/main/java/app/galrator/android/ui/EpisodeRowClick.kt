/*
 * The click actions of an episode row's buttons, picked by id: 8 marks the episode played and 9
 * deletes it, both behind an undo; 15 removes its download, dismissing it at once and deleting
 * the file when the undo runs out (EpisodeBatchAction), while Undo restores it (UndoEpisodeChange); any
 * other id turns played to unplayed (EpisodeBatchAction) or unplayed to played.
 */
package app.galrator.android.ui

import app.galrator.android.Actions
import app.galrator.android.EpisodeBatchAction
import app.galrator.android.UpNextChange
import app.galrator.android.UndoEpisodeChange
import app.galrator.android.GalratorApp
import app.galrator.android.edit.WorkService
import app.galrator.android.model.Episode

class EpisodeRowClick(private val episode: Episode, private val id: Int) : () -> Unit {
    override fun invoke() {
        val lib = GalratorApp.lib
        when (id) {
            8 -> Actions.markPlayedMany(setOf(episode.id))
            9 -> Actions.deleteMany(setOf(episode.id))
            15 -> {
                val previous = lib.episode(episode.id) ?: return
                // As with a delete: work on the episode stops, it leaves Up Next and waits out the
                // undo, and undo asks for the edit again when it was busy.
                val busy = previous.state.isBusy
                if (busy) WorkService.stop(previous.id)
                val queued = previous.id in lib.data.upNext
                lib.awaitingUndo.add(previous.id)
                lib.updateEpisode(previous.id) { it.copy(dismissed = true, editRequested = false) }
                if (queued) lib.edit(UpNextChange(previous, 0))
                Actions.offerUndo(
                    "Download removed.",
                    EpisodeBatchAction(lib, arrayListOf(previous), 1),
                    UndoEpisodeChange(lib, previous, queued, previous, busy),
                )
            }
            else -> if (episode.played) EpisodeBatchAction(lib, arrayListOf(episode), 0)() else Actions.markPlayedMany(setOf(episode.id))
        }
    }
}
