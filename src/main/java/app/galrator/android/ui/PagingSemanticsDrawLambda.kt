/*
 * Supplies both the accessibility semantics and the drawing for a paging arrow. The two public
 * constructors select classId 0 for semantics and 1 for drawing, and invoke casts its argument to
 * match. The stored provider is read on every call, so the arrow's enabled state and look follow
 * what it returns at that moment.
 */
package app.galrator.android.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled

class PagingSemanticsDrawLambda private constructor(
    val classId: Int,
    val arg0: () -> Any?,
    val arg1: Boolean,
) : (Any?) -> Unit {

    // Arrow semantics: marks the arrow disabled unless canPage returns true
    constructor(previous: Boolean, canPage: () -> Any?) : this(0, canPage, previous)

    // Arrow drawing: condition returns null to draw nothing, true for a solid arrow, false for a hatched one
    constructor(condition: () -> Any?, isStart: Boolean) : this(1, condition, isStart)

    override fun invoke(o: Any?) {
        when (classId) {
            0 -> semantics(o as SemanticsConfiguration)
            else -> (o as DrawScope).draw()
        }
    }

    private fun semantics(config: SemanticsConfiguration) {
        config.contentDescription = if (arg1) "Previous page" else "Next page"
        // Any result other than exactly true, including null, disables the arrow.
        if (arg0() != true) config.disabled()
    }

    private fun DrawScope.draw() {
        val edged = arg0() as Boolean? ?: return
        // When arg1 is true the triangle has its apex at the top centre; when false, at the bottom
        // centre.
        val edge = Path().apply {
            if (arg1) {
                moveTo(size.width / 2, 0f); lineTo(size.width, size.height); lineTo(0f, size.height)
            } else {
                moveTo(0f, 0f); lineTo(size.width, 0f); lineTo(size.width / 2, size.height)
            }
            close()
        }
        if (edged) { drawPath(edge, Color.Black); return }
        val previousSize = drawContext.size
        drawContext.canvas.save()
        try {
            drawContext.canvas.clipPath(edge, ClipOp.Intersect)
            var x = 0f
            // Vertical 1-pixel lines every 2.5 units, clipped to the triangle, form the hatching;
            // a 10-wide arrow gets lines at 0, 2.5, 5 and 7.5.
            while (x < size.width) {
                drawLine(
                    color = Color.Black.copy(alpha = 0.45f),
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                    strokeWidth = 1f,
                )
                x += 2.5f
            }
        } finally {
            // Restoring in finally keeps the clip from leaking into later drawing, even if a draw
            // call throws.
            drawContext.canvas.restore()
            drawContext.size = previousSize
        }
    }
}
