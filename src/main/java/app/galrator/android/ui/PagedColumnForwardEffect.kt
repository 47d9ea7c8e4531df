/*
 * Suspends until the scroll position is at least to and returns that first matching position; if
 * it is already there, it returns immediately.
 */
package app.galrator.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

suspend fun pagedColumnForwardEffect(
    scroll: ScrollState,
    to: Int,
): Int {
    return snapshotFlow { scroll.value }.first { it >= to }
}
