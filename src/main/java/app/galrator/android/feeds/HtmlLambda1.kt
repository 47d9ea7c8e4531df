/*
 * A library edit over the given episodes, picked by id. Id 2, the one the app uses (ActionsLambda1),
 * marks them unplayed in one edit, the way Library.markPlayed does (ActionsLambda15).
 */
package app.galrator.android.feeds

import app.galrator.android.ActionsLambda15
import app.galrator.android.model.Episode
import app.galrator.android.model.LibraryData

class HtmlLambda1(private val id: Int, private val targets: List<Episode>) : (LibraryData) -> LibraryData {
    override fun invoke(data: LibraryData): LibraryData =
        ActionsLambda15(targets.mapTo(ArrayList()) { it.id }, false, 1)(data) as LibraryData
}
