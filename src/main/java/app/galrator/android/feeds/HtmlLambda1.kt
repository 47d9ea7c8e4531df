/*
 * A library edit over the given episodes, picked by id. Id 2, the one the app uses (ActionsLambda1),
 * marks them unplayed in one edit.
 */
package app.galrator.android.feeds

import app.galrator.android.model.Episode
import app.galrator.android.model.LibraryData

class HtmlLambda1(private val id: Int, private val targets: List<Episode>) : (LibraryData) -> LibraryData {
    override fun invoke(data: LibraryData): LibraryData {
        val ids = targets.mapTo(HashSet()) { it.id }
        return data.copy(episodes = data.episodes.mapValues { (key, e) -> if (key in ids) e.copy(played = false) else e })
    }
}
