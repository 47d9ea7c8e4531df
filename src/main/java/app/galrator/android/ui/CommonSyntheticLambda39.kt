/*
 * Re-renders one of eight small composables from two captured arguments and a changed mask, chosen
 * by classId. The two constructors differ only in argument order, and the Nav-first one puts the
 * Nav into second, which is where branches 0, 5 and 6 read it. invoke casts the composer and
 * flags, sets bit 0 of changed (e.g. 4 becomes 5) before updateChangedFlags, then calls the
 * composable and returns Unit.
 */
package app.galrator.android.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import app.galrator.android.Nav
import app.galrator.android.feeds.Net
import app.galrator.android.feeds.SearchResult
import app.galrator.android.model.Episode
import app.galrator.android.play.NoticeGate
import app.galrator.android.play.PlayerHub

class CommonSyntheticLambda39 private constructor(
    private val classId: Int,
    private val first: Any?,
    private val second: Any?,
    private val changed: Int,
) : (Any?, Any?) -> Any {

    /**
     * Swaps its inputs: value becomes first and nav becomes second, so callers pass the Nav first
     * here.
     */
    constructor(nav: app.galrator.android.Nav, value: Any?, changed: Int, classId: Int) : this(classId, value, nav, changed)

    /**
     * Stores first and second in the order given. Both public constructors take classId last.
     */
    constructor(first: Any?, second: Any?, changed: Int, classId: Int) : this(classId, first, second, changed)

    override fun invoke(composer: Any?, flags: Any?): Any {
        val impl = composer as ComposerImpl
        flags as Int
        when (classId) {
            0 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                RowAction(first as Episode, second as Nav, impl, updateChangedFlags)
                return Unit
            }
            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                Net.ContentRows(first as Content, second as Modifier, impl, updateChangedFlags)
                return Unit
            }
            2 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                NoticeControls(first as NoticeGate.Ticket, second as () -> Any?, impl, updateChangedFlags)
                return Unit
            }
            3 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                // second must hold a ComposableLambdaImpl here, not a plain function, or the cast
                // throws.
                val impl1 = second as ComposableLambdaImpl
                SheetFrame(first as () -> Any?, impl1, impl, updateChangedFlags)
                return Unit
            }
            4 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                SleepSheet(first as PlayerHub.Ui, second as () -> Any?, impl, updateChangedFlags)
                return Unit
            }
            5 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                val list = first as ArrayList<Episode>
                Net.AddToPlaylistScreen(second as Nav, list, impl, updateChangedFlags)
                return Unit
            }
            6 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                // The slots are read in reverse order here: the Nav comes from second and the
                // SearchResult from first.
                ShowPreviewScreen(second as Nav, first as SearchResult, impl, updateChangedFlags)
                return Unit
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ActionRow(first as String, second as () -> Any?, impl, updateChangedFlags)
                return Unit
            }
        }
    }
}
