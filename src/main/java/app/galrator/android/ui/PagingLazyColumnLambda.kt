/*
 * Holds every argument of a PagedLazyColumn call, so the same call can be replayed with the same
 * values when Compose recomposes it.
 */
package app.galrator.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

class PagingLazyColumnLambda(
    val modifier: Modifier,
    val state: LazyListState,
    val contentPadding: () -> Any?,
    val reverseLayout: Float,
    val verticalArrangement: Int?,
    val horizontalAlignment: Boolean,
    val flingBehavior: Map<*, *>,
    val userScrollEnabled: Boolean,
    val content: (Any?) -> Any?,
    val changed: Int,
    val defaults: Int,
) {
    @Composable
    operator fun invoke() {
        // The Dp of the call is held as its Float value.
        PagedLazyColumn(
            modifier,
            state,
            contentPadding,
            Dp(reverseLayout),
            verticalArrangement,
            horizontalAlignment,
            flingBehavior,
            userScrollEnabled,
            content,
        )
    }
}
