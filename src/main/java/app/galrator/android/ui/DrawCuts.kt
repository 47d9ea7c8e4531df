/*
 * Draws each skip as a full-height bar, placed by mapping its time range onto the width of a time
 * window. Each bar is filled by drawCut using the pattern from the skip's kind, then outlined with
 * a thin black stroke.
 */
package app.galrator.android.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import app.galrator.android.play.Skip

class DrawCuts(
    private val skips: List<Skip>,
    private val windowStart: Double,
    private val windowLength: Double,
    private val windowEnd: Double
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = Unit.let {
        val s = p1 as DrawScope
        val t = with(s) { 9.dp.toPx() }
        skips.forEach { skip ->
            var left = (((skip.start
                .coerceAtLeast(windowStart) -
                    windowStart) /
                    windowLength) * s.size.width).toFloat()
            var right = (((skip.end
                .coerceAtMost(windowEnd) -
                    windowStart) /
                    windowLength) * s.size.width).toFloat()
            // Widen cuts narrower than the minimum width around their midpoint
            if (right - left < t) {
                val mid = (left + right) / 2
                // left is clamped first and right is derived from it, so near the left edge the
                // bar keeps width t; right is capped at the width, which can leave a bar narrower
                // than t there.
                left = (mid - t / 2).coerceAtLeast(0f)
                right = (left + t).coerceAtMost(s.size.width)
            }
            s.drawCut(
                pattern = skip.kind.cutPattern(), topLeft = Offset(left, 0f),
                size = Size(right - left, s.size.height))
            s.drawRect(
                Color.Black,
                Offset(left, 0f),
                Size(right - left, s.size.height),
                style = Stroke(with(s) { 0.8.dp.toPx() }))
        }
    }
}
