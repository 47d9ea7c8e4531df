/*
 * Measures and places content for two layouts, chosen by classId. Branch 0 pushes its content down
 * by an offset read from a provider and gives it the remaining height. The other branch records
 * the incoming height bound in an int state, then wraps its content at the content's own size.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

class PagingLayoutLambda(
    val arg0: Any?,
    val classId: Int,
) : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: MeasureScope, measurable: Measurable, constraints: Constraints): MeasureResult {
        return when (classId) {
            0 -> {
                // The content is measured into the space left below the reported offset.
                val offset = ((arg0 as () -> Int?)() ?: constraints.maxHeight).coerceIn(0, constraints.maxHeight)
                // With maxHeight 800 and a provider returning 300, the content gets exactly 500; a
                // null result means an offset of maxHeight, which leaves height 0.
                val height = constraints.maxHeight - offset
                val placeable = measurable.measure(Constraints.fixed(constraints.maxWidth, height))
                scope.layout(
                    constraints.maxWidth,
                    constraints.maxHeight,
                    emptyMap(),
                    { placeable.place(0, offset) },
                )
            }
            else -> {
                // An unbounded height is skipped, so the state never receives
                // Constraints.Infinity.
                if (constraints.hasBoundedHeight) {
                    (arg0 as MutableIntState).intValue = constraints.maxHeight
                }
                val placeable = measurable.measure(constraints)
                scope.layout(
                    placeable.width,
                    placeable.height,
                    emptyMap(),
                    { placeable.place(0, 0) },
                )
            }
        }
    }
}
