/*
 * Once the column has settled, watches whether it has a bar place (null until it is measured) and
 * passes each known answer to barShown with barKey and hasBar.
 */
package app.galrator.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

suspend fun pagedColumnSettledEffect(
    settled: Boolean,
    scroll: ScrollState,
    place: State<*>,
    barKey: Int,
    hasBar: MutableState<Boolean>,
) {
    // snapshotFlow never completes on its own, so once settled this call suspends until its
    // coroutine is cancelled.
    if (!settled) return
    snapshotFlow(PairAction(7, scroll, place)).collect { shown ->
        if (shown != null) barShown(barKey, hasBar, shown as Boolean)
    }
}
