/*
 * Starts a backward turn of a scrolling paged column, at most one at a time. Each call builds a
 * PagedColumnBack over og, the page queue, the offset map, the page breaks and the jump counter.
 * It then launches that turn in the scope only when slot 0 of the job array is empty or holds a
 * finished job, so a call made while a turn runs is dropped. All ids behave the same.
 */
package app.galrator.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PagedColumnBackTurn(
    private val og: ScrollState,
    private val pages: ArrayDeque<*>,
    private val turn: HashMap<Any, Pair<Int, Int>>,
    private val breaks: PageBreaks,
    private val jumped: MutableIntState,
    private val jobs: Array<Job?>,
    private val scope: CoroutineScope,
    private val id: Int
) : Function0<Unit> {
    override fun invoke() {
        when (id) {
            0 -> {
                val back = PagedColumnBack(og, pages, turn, breaks, jumped)
                val job = jobs[0]
                // Only one page turn runs at a time.
                if (job == null || !job.isActive) {
                    // The new job replaces slot 0, so later calls see it as active until it
                    // completes or is cancelled.
                    jobs[0] = scope.launch { back() }
                }
            }
            1 -> {
                val back = PagedColumnBack(og, pages, turn, breaks, jumped)
                val job = jobs[0]
                if (job == null || !job.isActive) {
                    jobs[0] = scope.launch { back() }
                }
            }
            else -> {
                val back = PagedColumnBack(og, pages, turn, breaks, jumped)
                val job = jobs[0]
                if (job == null || !job.isActive) {
                    jobs[0] = scope.launch { back() }
                }
            }
        }
    }
}
