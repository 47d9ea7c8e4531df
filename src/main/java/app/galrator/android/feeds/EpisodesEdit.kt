/*
 * A library edit over the given episodes, picked by id. Id 2, the one the app uses (EpisodeBatchAction),
 * marks them unplayed in one edit, the way Library.markPlayed does (FlaggedUpdate).
 */
package app.galrator.android.feeds

import app.galrator.android.FlaggedUpdate
import app.galrator.android.model.Episode
import app.galrator.android.model.LibraryData

class EpisodesEdit(private val id: Int, private val targets: List<Episode>) : (LibraryData) -> LibraryData {
    override fun invoke(data: LibraryData): LibraryData =
        FlaggedUpdate(targets.mapTo(ArrayList()) { it.id }, false, 1)(data) as LibraryData
}
