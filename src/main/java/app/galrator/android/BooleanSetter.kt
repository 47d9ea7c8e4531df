/*
 * Applies one boolean to one of several small operations, picked by classId. Some operations
 * return a copy of a settings, show-rule or episode object with one field set to the boolean.
 * Others draw a two-state icon into a DrawScope, or set the selected semantics property. The
 * argument's runtime type must match the branch, or the cast throws ClassCastException. Copy
 * branches return the new object, while the drawing and semantics branches return Unit.
 */
package app.galrator.android

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.unit.dp

import app.galrator.android.model.Episode
import app.galrator.android.model.Settings
import app.galrator.android.model.ShowRules
import app.galrator.android.ui.line

/** Density.toPx(Dp) called in the form it compiles to. */
private fun DrawScope.toPx(dp: androidx.compose.ui.unit.Dp) = dp.toPx()

/**
 * An instance holds no mutable state, so it can be invoked many times. Cases 1 and 3 still read
 * outside state on each call: the current settings and the clock.
 */
class BooleanSetter(val classId: Int, val checked: Boolean) : Function1<Any, Any> {
  override fun invoke(it: Any): Any {
    val flag = checked
    when (classId) {
      0 -> {
        val f = it as Settings.Values
        return f.copy(autoSkip = flag)
      }
      1 -> {
        val f = it as ShowRules
        // Stores null when flag equals the cleanListening value read at call time, and stores flag
        // otherwise. For example, with cleanListening true, true gives null and false gives false.
        return f.copy(cleanListening = if (flag == GalratorApp.settings.v.cleanListening) null else flag)
      }
      2 -> {
        val f = it as Episode
        return f.copy(archived = flag)
      }
      3 -> {
        val f = it as Episode
        // Marking an episode played stamps playedAt with the current epoch milliseconds, and
        // unmarking clears it. So playedAt is non-null only while played is true.
        return f.copy(played = flag, playedAt = if (flag) System.currentTimeMillis() else null)
      }
      4 -> {
        val d = it as DrawScope
        val path = Path()
        // True draws the triangle with its apex at the top centre, and false draws it with its
        // apex at the bottom centre. Both span the full width and height.
        if (flag) {
          path.moveTo(d.size.width / 2f, 0f); path.lineTo(d.size.width, d.size.height); path.lineTo(0f, d.size.height)
        } else {
          path.moveTo(0f, 0f); path.lineTo(d.size.width, 0f); path.lineTo(d.size.width / 2f, d.size.height)
        }
        path.close(); d.drawPath(path, Color.Black)
      }
      5 -> {
        val d = it as DrawScope
        val sw = d.toPx(2.25.dp)
        // The stroke width is subtracted before halving because a stroke is centred on its path.
        // On a 40px box with a 4px stroke the radius is 18, so the outer edge lands exactly at
        // 20px.
        d.drawCircle(Color.Black, (d.size.minDimension - sw) / 2f, style =
          Stroke(width = sw))
        if (flag) d.drawCircle(Color.Black, d.toPx(7.dp))
      }
      6 -> {
        val d = it as DrawScope
        val m = d.size.minDimension; val sw = d.toPx(2.25.dp); val r = d.toPx(3.dp); val pad = sw / 2f
        // Checked draws a filled rounded square with a white two-segment tick. Unchecked draws
        // only the outline, inset by half the stroke so the stroke stays inside the m by m square.
        if (flag) {
          d.drawRoundRect(Color.Black, cornerRadius = CornerRadius(r))
          val o = Color.White
          d.drawLine(o, Offset(m * 0.25f, m * 0.52f), Offset(m * 0.43f, m * 0.70f), sw, StrokeCap.Round)
          d.drawLine(o, Offset(m * 0.43f, m * 0.70f), Offset(m * 0.75f, m * 0.31f), sw, StrokeCap.Round)
        } else d.drawRoundRect(Color.Black, Offset(pad, pad), Size(m - sw, m - sw), CornerRadius(r), Stroke(sw))
      }
      7 -> {
        val d = it as DrawScope
        // The radius leaves one and a half stroke widths of margin. For a 48px box with a 5px
        // stroke, r = 24 - 7.5 = 16.5px.
        val sw = d.toPx(2.5.dp); val r = (d.size.minDimension / 2f - 1.5f * sw) * 1f; val c = d.center
        // The sweep sign and dir change together. A negative sweep runs counter-clockwise from the
        // top, with the arrowhead on the right (dir 1) pointing left (tip negative), and false
        // mirrors both.
        val sweep = if (flag) -320f else 320f
        val dir = if (flag) 1f else -1f
        val start = -90f
        d.drawArc(Color.Black, start, sweep, false, topLeft = Offset(c.x - r, c.y - r), size = Size(2 * r, 2 * r), style = Stroke(sw, cap = StrokeCap.Round))
        // arrowhead near the top of the arc
        val e = Offset(c.x + dir * r * 0.45f, c.y - r)
        val tip = (if (flag) -1f else 1f) * r
        val p = Path().apply { moveTo(e.x, e.y); lineTo(e.x + tip * 0.42f, e.y - r * 0.32f); lineTo(e.x + tip * 0.42f, e.y + r * 0.32f); close() }
        d.drawPath(p, Color.Black)
        // This line joins the arc's start at the top to the base of the arrowhead.
        d.drawLine(Color.Black, Offset(c.x, c.y - r), Offset(e.x + tip * 0.2f, e.y), sw)
      }
      8 -> {
        val d = it as DrawScope
        val m = d.size.minDimension
        // When flag is true the bubble is filled and its lines are white; when false the bubble is
        // an outline and its lines are black.
        val stroke = d.line(); val tab = if (flag) Color.White else Color.Black
        // speech-bubble frame with a tail, then two lines inside
        val body = Path().apply {
          // Every coordinate is a fraction of m, so the icon scales with the smaller side. The
          // tail drops from the bottom edge at 0.72m to a point at 0.90m.
          val l = m * 0.10f; val t = m * 0.14f; val rt = m * 0.90f; val b = m * 0.72f; val corner = m * 0.12f
          moveTo(l + corner, t); lineTo(rt - corner, t); quadraticBezierTo(rt, t, rt, t + corner); lineTo(rt, b - corner); quadraticBezierTo(rt, b, rt - corner, b)
          lineTo(m * 0.42f, b); lineTo(m * 0.26f, m * 0.90f); lineTo(m * 0.28f, b); lineTo(l + corner, b); quadraticBezierTo(l, b, l, b - corner)
          lineTo(l, t + corner); quadraticBezierTo(l, t, l + corner, t); close()
        }
        if (flag) d.drawPath(body, Color.Black) else d.drawPath(body, Color.Black, style = stroke)
        // The inner lines reuse the outline's stroke width, so both states have the same line
        // weight.
        val lw = stroke.width
        d.drawLine(tab, Offset(m * 0.26f, m * 0.34f), Offset(m * 0.74f, m * 0.34f), lw, StrokeCap.Round)
        d.drawLine(tab, Offset(m * 0.26f, m * 0.52f), Offset(m * 0.60f, m * 0.52f), lw, StrokeCap.Round)
      }
      9 -> {
        val d = it as DrawScope
        val m = d.size.minDimension
        if (flag) { // pause: two solid bars
          // Each bar is 0.22m wide and 0.70m tall, centred vertically. At m = 100 the bars start
          // at x 20 and x 58 and run from y 15 to y 85.
          val bw = m * 0.22f; val bh = m * 0.70f; val y = (m - bh) / 2f
          d.drawRoundRect(Color.Black, Offset(m * 0.20f, y), Size(bw, bh), CornerRadius(bw * 0.2f))
          d.drawRoundRect(Color.Black, Offset(m * 0.58f, y), Size(bw, bh), CornerRadius(bw * 0.2f))
        } else { // play: solid triangle
          val p = Path().apply { moveTo(m * 0.25f, m * 0.12f); lineTo(m * 0.88f, m * 0.50f); lineTo(m * 0.25f, m * 0.88f); close() }
          d.drawPath(p, Color.Black)
        }
      }
      10 -> {
        val d = it as DrawScope
        val m = d.size.minDimension; val stroke = d.line(); val w = stroke.width
        val tab = if (flag) Color.White else Color.Black
        // Unchecked reduces the outline radius by one full stroke width.
        if (flag) d.drawCircle(Color.Black, m / 2f) else d.drawCircle(Color.Black, m / 2f - w, style = stroke)
        // three bullet dots, each followed by a line
        for (i in -1..1) {
          // i takes the values -1, 0 and 1, which puts the rows at 0.33m, 0.5m and 0.67m.
          val y = m * 0.5f + i * m * 0.17f
          d.drawCircle(tab, m * 0.035f, Offset(m * 0.32f, y)); d.drawLine(tab, Offset(m * 0.42f, y), Offset(m * 0.70f, y), w, StrokeCap.Round)
        }
      }
      11 -> {
        val f = it as Settings.Values
        // Ids 11 and 25 produce the same copy. So do 14 and 17, and 12 and 16.
        return f.copy(groupFeed = flag)
      }
      12 -> {
        val f = it as ShowRules
        return f.copy(disabled = flag)
      }
      13 -> {
        val f = it as SemanticsConfiguration
        // This branch changes the configuration in place instead of returning a copy, so it falls
        // through to Unit.
        f.selected = flag
      }
      14 -> {
        val f = it as Settings.Values
        return f // randomizeCaptions: no such setting in this app
      }
      15 -> {
        val f = it as ShowRules
        return f.copy(isolated = flag)
      }
      16 -> {
        val f = it as ShowRules
        return f.copy(disabled = flag)
      }
      17 -> {
        val f = it as Settings.Values
        return f // randomizeCaptions: no such setting in this app
      }
      18 -> {
        val f = it as Settings.Values
        return f // debugEnabled: no such setting in this app
      }
      19 -> {
        val f = it as Settings.Values
        return f.copy(cleanListening = flag)
      }
      20 -> {
        val f = it as Settings.Values
        return f // compensationAutoApply: no such setting in this app
      }
      21 -> {
        val f = it as Settings.Values
        return f // compensationTapToAdjust: no such setting in this app
      }
      22 -> {
        val f = it as Settings.Values
        return f // sourceOnly: no such setting in this app
      }
      23 -> {
        val f = it as Settings.Values
        return f // verboseLog: no such setting in this app
      }
      24 -> {
        val f = it as Settings.Values
        return f // captionSwipeToSeek: no such setting in this app
      }
      25 -> {
        val f = it as Settings.Values
        return f.copy(groupFeed = flag)
      }
      26 -> {
        val f = it as Settings.Values
        return f // syncIndicatorDefaultOn: no such setting in this app
      }
      27 -> {
        val f = it as Settings.Values
        return f // singleVisibleCaptionShiftTop: no such setting in this app
      }
      28 -> {
        val f = it as Settings.Values
        return f // keepScreenOn: no such setting in this app
      }
      else -> {
        val f = it as Settings.Values
        // Any classId outside 0 to 28, including negative ones, lands here, so the argument must
        // be a Settings.Values.
        return f // fineWarp: no such setting in this app
      }
    }
    // Only the drawing and semantics branches reach this line, because every copy branch has
    // already returned.
    return Unit
  }
}
