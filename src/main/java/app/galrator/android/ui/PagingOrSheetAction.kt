/*
 * Puts two unrelated actions behind one no-argument function, storing captures untyped and casting
 * them back in invoke by id. The public constructors fix the slot layout. The first stores paging
 * values in matching slots with the given id. The second always uses id 3 and spreads the playing
 * screen's states across the same slots in a different order. The back action closes whatever is
 * on top: the sheet first, then the scripture view, and otherwise it returns the pane to Art.
 */
package app.galrator.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Ids 0 to 2 turn the paged column forward; id 3 is the playing screen's back action,
 * which keeps its captures in the same slots.
 */
internal class PagingOrSheetAction private constructor(
    private val id: Int,
    private val og: Any?,
    private val pages: Any?,
    private val jumped: MutableState<*>,
    private val turn: Any?,
    private val breaks: Any?,
    private val done: Any?,
    private val more: Any?,
    private val jobs: Any?,
    private val scope: Any?
) : Function0<Unit> {

    /**
     * Paging constructor; id must be 0 to 2 here, because any other id runs the back branch, which
     * casts pages to MutableState and throws on these values.
     */
    constructor(
        og: ScrollState,
        pages: ArrayDeque<*>,
        jumped: MutableIntState,
        turn: HashMap<Any, Pair<Int, Int>>,
        breaks: PageBreaks,
        done: HashSet<Any>,
        more: MutableIntState,
        jobs: Array<Job?>,
        scope: CoroutineScope,
        id: Int
    ) : this(id, og, pages, jumped, turn, breaks, done, more, jobs, scope)

    /**
     * Back-action constructor: scripture goes to og, sheet to pages, sheetTarget to jumped,
     * scriptureIndex to turn, scriptureScroll to breaks, scriptureFocus to done, verses to more,
     * scriptureOffset to jobs and pane to scope. Invoke reads each value back from exactly these
     * slots.
     */
    constructor(
        scripture: Int?,
        sheet: MutableState<Sheet?>,
        sheetTarget: MutableState<*>,
        verses: List<*>,
        scriptureIndex: MutableState<*>,
        scriptureScroll: MutableState<*>,
        scriptureFocus: MutableState<*>,
        scriptureOffset: MutableDoubleState,
        pane: MutableState<Pane>
    ) : this(
        3, scripture, sheet, sheetTarget, scriptureIndex, scriptureScroll, scriptureFocus, verses,
        scriptureOffset, pane
    )

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (id) {
            0 -> {
                val forward = PagedColumnForward(
                    og as ScrollState, pages as ArrayDeque<*>, jumped as MutableIntState,
                    turn as HashMap<Any, Pair<Int, Int>>, breaks as PageBreaks, done as HashSet<Any>,
                    more as MutableIntState
                )
                val jobArray = jobs as Array<Job?>
                val job = jobArray[0]
                // Only one page turn runs at a time.
                if (job == null || !job.isActive) {
                    // Storing the new forward job in slot 0 blocks further forward turns until it
                    // completes or is cancelled.
                    jobArray[0] = (scope as CoroutineScope).launch { forward() }
                }
            }
            1 -> {
                val forward = PagedColumnForward(
                    og as ScrollState, pages as ArrayDeque<*>, jumped as MutableIntState,
                    turn as HashMap<Any, Pair<Int, Int>>, breaks as PageBreaks, done as HashSet<Any>,
                    more as MutableIntState
                )
                val jobArray = jobs as Array<Job?>
                val job = jobArray[0]
                if (job == null || !job.isActive) {
                    jobArray[0] = (scope as CoroutineScope).launch { forward() }
                }
            }
            2 -> {
                val forward = PagedColumnForward(
                    og as ScrollState, pages as ArrayDeque<*>, jumped as MutableIntState,
                    turn as HashMap<Any, Pair<Int, Int>>, breaks as PageBreaks, done as HashSet<Any>,
                    more as MutableIntState
                )
                val jobArray = jobs as Array<Job?>
                val job = jobArray[0]
                if (job == null || !job.isActive) {
                    jobArray[0] = (scope as CoroutineScope).launch { forward() }
                }
            }
            else -> {
                // In this branch pages holds the sheet state, as set by the second constructor.
                val sheet = pages as MutableState<Sheet?>
                // An open sheet takes priority and is closed using the sheet target kept in
                // jumped.
                if (sheet.value != null) {
                    playingScreenCloseSheet(sheet, jumped)
                } else if (og as Int? != null) {
                    playingScreenCloseScripture(
                        more as List<*>, turn as MutableState<*>, breaks as MutableState<*>,
                        done as MutableState<*>, jobs as MutableDoubleState
                    )
                } else {
                    (scope as MutableState<Pane>).value = Pane.Art
                }
            }
        }
    }
}
