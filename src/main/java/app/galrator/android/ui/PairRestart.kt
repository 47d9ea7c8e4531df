/*
 * Re-renders one of eight small composables from two captured arguments and a changed mask, chosen
 * by classId. The two constructors differ only in argument order, and the Nav-first one puts the
 * Nav into second, which is where branches 0, 5 and 6 read it. invoke calls the composable.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.galrator.android.Nav
import app.galrator.android.feeds.SearchResult
import app.galrator.android.model.Episode
import app.galrator.android.play.NoticeGate
import app.galrator.android.play.PlayerHub

class PairRestart private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val changed: Int,
) {

    /**
     * Swaps its inputs: value becomes first and nav becomes second, so callers pass the Nav first
     * here.
     */
    constructor(nav: app.galrator.android.Nav, value: Any?, changed: Int, classId: Int) : this(classId, value, nav, changed)

    /**
     * Stores first and second in the order given. Both public constructors take classId last.
     */
    constructor(first: Any?, second: Any?, changed: Int, classId: Int) : this(classId, first, second, changed)

    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                RowAction(first as Episode, second as Nav)
            }
            1 -> {
                ContentRows(first as Content, second as Modifier)
            }
            2 -> {
                NoticeControls(first as NoticeGate.Ticket, second as () -> Any?)
            }
            3 -> {
                SheetFrame(first as () -> Any?, second as @Composable ColumnScope.() -> Unit)
            }
            4 -> {
                SleepSheet(first as PlayerHub.Ui, second as () -> Any?)
            }
            5 -> {
                val list = first as ArrayList<Episode>
                AddToPlaylistScreen(second as Nav, list.map { it.id })
            }
            6 -> {
                // The slots are read in reverse order here: the Nav comes from second and the
                // SearchResult from first.
                ShowPreviewScreen(second as Nav, first as SearchResult)
            }
            else -> {
                ActionRow(first as String) { (second as () -> Any?)() }
            }
        }
    }
}
