/*
 * Measure policy that raises the child's minimum height to the slot height, sizes the layout to
 * the child and places the child at the top-left corner.
 */
package app.galrator.android.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Measures the feedback slot at least as tall as the host's measured slot ([Space.Slot]
 * before it is measured), capped by the incoming maximum height.
 */
internal class SlotHeightPolicy : (MeasureScope, Measurable, Constraints) -> MeasureResult {
    override fun invoke(
        measureScope: MeasureScope,
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        val slot = Feedback.slot.takeIf { it > 0 } ?: with(measureScope) { Space.Slot.roundToPx() }
        // With a 120 px slot and a 100 px maximum, height becomes 100. Because height never
        // exceeds maxHeight, the copied constraints keep min at or below max, and maxOf preserves
        // a larger incoming minimum.
        val height = slot.coerceAtMost(constraints.maxHeight)
        val placeable =
            measurable.measure(constraints.copy(minHeight = maxOf(constraints.minHeight, height)))
        val p = placeable
        return measureScope.layout(p.width, p.height) {
            p.placeRelative(0, 0)
        }
    }
}
