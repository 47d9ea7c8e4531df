/*
 * Wraps the backward page turn of a lazy column as a no-argument function: each call builds a
 * PagedLazyColumnBack from the callback, turn queue, list state and more flag, and passes it with
 * jobs and scope to pagedLazyColumnTurn.
 */
package app.galrator.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PagedLazyColumnBackTurn(
    private val callback: () -> Unit,
    private val turn: ArrayDeque<PageJob>,
    private val state: LazyListState,
    private val more: MutableState<Boolean>,
    private val jobs: Array<Job?>,
    private val scope: CoroutineScope,
    private val id: Int
) : Function0<Unit> {
    override fun invoke() {
        when (id) {
            // Every id takes the same path, so id never changes what runs.
            0 -> pagedLazyColumnTurn(jobs, scope, PagedLazyColumnBack(callback, turn, state, more))
            1 -> pagedLazyColumnTurn(jobs, scope, PagedLazyColumnBack(callback, turn, state, more))
            else -> pagedLazyColumnTurn(jobs, scope, PagedLazyColumnBack(callback, turn, state, more))
        }
    }
}
