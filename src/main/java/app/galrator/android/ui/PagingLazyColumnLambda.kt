/*
 * Holds every argument of a PagedLazyColumn call, so the same call can be replayed with the same
 * values when Compose recomposes it.
 */
package app.galrator.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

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
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The stored flags, ORed with 1, force the replayed call to recompose instead of skipping
        // it; the composer's incoming flags are ignored and the defaults pass through unchanged.
        PagingKt.PagedLazyColumn___WMjBM(
            modifier,
            state,
            contentPadding,
            reverseLayout,
            verticalArrangement,
            horizontalAlignment,
            flingBehavior,
            userScrollEnabled,
            content,
            composer,
            AnchoredGroupPath.updateChangedFlags(changed or 1),
            defaults,
        )
    }
}
