/*
 * Once the column has settled, watches a value derived from the scroll state and place, and passes
 * each emission through a mapping collector to a handler built from barKey and hasBar.
 */
package app.galrator.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import app.galrator.android.`GalratorApp$start$8$invokeSuspend$$inlined$map$1$2`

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
    snapshotFlow(`CommonKt$$ExternalSyntheticLambda28`(7, scroll, place)).collect(
        `GalratorApp$start$8$invokeSuspend$$inlined$map$1$2`(`PagingKt$PagedColumn$2$1$2`(barKey, hasBar, 0), 2),
    )
}
