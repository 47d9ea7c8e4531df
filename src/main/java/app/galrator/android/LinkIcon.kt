/*
 * Returns a drawing lambda whose sizes all scale with the canvas's smaller side, so the icon fits
 * any square or oblong area. Two rounded outlines are drawn inside a single rotation about the
 * centre.
 */
package app.galrator.android

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate

/** Two outlined, rounded links side by side, turned 45 degrees, drawn in [color]. */
fun linkIcon(color: Color): DrawScope.() -> Unit = {
  val d = size.minDimension
  val stroke = Stroke(width = d * 0.1f, cap = StrokeCap.Round)
  val w = d * 0.56f
  val h = d * 0.3f
  rotate(-45f, center) {
    // The centres sit 0.34d apart and each outline is 0.56d wide, so the two overlap by 0.22d,
    // which makes them read as linked.
    for (dx in listOf(-d * 0.17f, d * 0.17f)) {
      // A corner radius of half the height makes each end a full semicircle.
      drawRoundRect(
        color,
        topLeft = Offset(center.x + dx - w / 2, center.y - h / 2),
        size = Size(w, h),
        cornerRadius = CornerRadius(h / 2, h / 2),
        style = stroke,
      )
    }
  }
}
