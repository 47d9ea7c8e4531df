/*
 * Wraps the forward page turn of a lazy column as a no-argument function: each call builds a
 * PagedLazyColumnForward from the callback, done queue, list state, more flag, nb map and jumped
 * counter, and passes it with jobs and scope to pagedLazyColumnTurn.
 */
package app.galrator.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PagedLazyColumnForwardTurn(
    private val callback: () -> Unit,
    private val done: ArrayDeque<PageJob>,
    private val state: LazyListState,
    private val more: MutableState<Boolean>,
    private val nb: Map<Any, NearbyRange>,
    private val jumped: MutableIntState,
    private val jobs: Array<Job?>,
    private val scope: CoroutineScope,
    private val id: Int
) : Function0<Unit> {
    override fun invoke() {
        when (id) {
            // All three id branches are identical, so the result does not depend on id.
            0 -> pagedLazyColumnTurn(jobs, scope, PagedLazyColumnForward(callback, done, state, more, nb, jumped))
            1 -> pagedLazyColumnTurn(jobs, scope, PagedLazyColumnForward(callback, done, state, more, nb, jumped))
            else -> pagedLazyColumnTurn(jobs, scope, PagedLazyColumnForward(callback, done, state, more, nb, jumped))
        }
    }
}
