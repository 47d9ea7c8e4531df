/*
 * Bundles many small, unrelated callbacks behind one Function1, with classId choosing which branch
 * invoke runs. Each branch casts the single argument to the type it needs, so a caller must pair
 * an id with an argument of that type or the cast throws ClassCastException. The branches fall
 * into three groups. DrawScope branches paint small icons scaled to the drawing area.
 * SemanticsPropertyReceiver branches set an accessibility description. Data branches map an
 * Episode, Playlist, Values, MatchResult, Byte or Pair to a new value, or pass a set of ids to
 * Actions. No state is kept between calls, and each call returns its branch's last expression,
 * which is Unit for drawing and assignments.
 */
package app.galrator.android.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

import app.galrator.android.Actions
import app.galrator.android.model.Episode
import app.galrator.android.model.Playlist
import app.galrator.android.model.Settings.Values

import kotlin.math.cos
import kotlin.math.sin

/**
 * classId is fixed at construction, so an instance always runs the same branch; ids 0 to 28 have
 * their own branch and any other id falls to else.
 */
class ContentLambda(private val classId: Int) : Function1<Any?, Any?>
{
    override fun invoke(p1: Any?): Any?
    {
        // let only renames p1 to it, and the value of the when is returned as is.
        return p1.let {
            when (this.classId)
            {
                28 ->
                {
                    // Prefixes the episode id with "a", so id 42 yields "a42".
                    it as Episode
                    "a" +
                            it.id
                }

                27 -> {
                    // Generic types are erased at run time, so this cast only checks that the
                    // argument is a Set; the ids go to Actions.deleteMany, whose result is
                    // returned.
                    it as Set<String>
                    Actions.deleteMany(it)
                }

                26 -> {
                    // Same shape as the delete branch, but the ids go to Actions.markPlayedMany.
                    it as Set<String>
                    Actions.markPlayedMany(it)
                }

                25 -> {
                    it as Set<String>
                    Actions.deleteMany(it)
                }

                // Sets the text accessibility services read for this node; ending on an assignment
                // makes the branch return Unit.
                24 -> {
                    (it as SemanticsPropertyReceiver).contentDescription =
                        "Camera. Point it at the setup code."
                }

                23 -> {
                    it as Playlist
                    it.id
                }

                // Reduces the episode to its id; branch 23 does the same for a Playlist.
                22 -> {
                    it as Episode
                    it.id
                }

                // Fills the whole area with a black rounded rectangle whose corner radius is 15%
                // of the shorter side, e.g. 6px on a 40x60 area.
                21 -> {
                    (it as DrawScope).drawRoundRect(
                        Color.Black,
                        cornerRadius = CornerRadius(
                            it.size.minDimension * 0.15f
                        )
                    )
                }

                // Draws two ring outlines near the bottom and two crossing lines above them, all
                // placed as fractions of the shorter side m so the icon scales with its box.
                20 -> {
                    val s = it as DrawScope
                    val m = s.size.minDimension
                    // The stroke width is fixed in dp and converted with the scope's density, so
                    // line thickness does not grow with the icon.
                    val t = with(s) { 1.8.dp.toPx() }
                    val r = m * 0.15f
                    // Both rings use ringY, 0.78m, and radius 0.15m; with m = 100 their centers
                    // are (27, 78) and (73, 78), with radius 15.
                    val ringY = m * 0.78f
                    s.drawCircle(
                        Color.Black,
                        radius = r,
                        center = Offset(m * 0.27f, ringY),
                        style = Stroke(t)
                    )
                    s.drawCircle(
                        Color.Black,
                        radius = r,
                        center = Offset(m * 0.73f, ringY),
                        style = Stroke(t)
                    )
                    // Each line runs from 0.66m, just above a ring, up to 0.06m near the top, and
                    // the two lines cross between the rings.
                    val bladeBottomY = m * 0.66f
                    val bladeTopY = m * 0.06f
                    s.drawLine(Color.Black,
                        Offset(m * 0.35f, bladeBottomY),
                        Offset(ringY, bladeTopY),
                        strokeWidth = t, cap = StrokeCap.Round)
                    s.drawLine(Color.Black,
                        Offset(m * 0.65f, bladeBottomY),
                        Offset(m * 0.22f, bladeTopY),
                        strokeWidth = t, cap = StrokeCap.Round)
                }

                // Draws five rounded vertical bars whose heights 0.3, 0.6, 0.9, 0.6 and 0.3 of m
                // are each centered on y = 0.5m.
                19 -> {
                    val s = it as DrawScope
                    val m = s.size.minDimension
                    val t = with(s) { 2.dp.toPx() }
                    listOf(0.3f, 0.6f, 0.9f, 0.6f, 0.3f).forEachIndexed { i, h ->
                        val x = (i * 0.18f + 0.14f) * m
                        // A bar spans 0.5m ± h/2·m; for m = 100 the tallest runs from y 5 to 95.
                        s.drawLine(
                            Color.Black,
                            Offset(x, (0.5f - h / 2) * m),
                            Offset(x, (h / 2 + 0.5f) * m),
                            strokeWidth = t, cap = StrokeCap.Round)
                    }
                }

                // Draws three filled dots of radius 0.08m at mid-height; i from -1 to 1 puts the
                // centers at m/2 − 0.28m, m/2 and m/2 + 0.28m, e.g. x 11, 25 and 39 for m = 50.
                18 -> {
                    val s = it as DrawScope
                    val m = s.size.minDimension
                    val r = m * 0.08f
                    (-1..1).forEach { i ->
                        s.drawCircle(
                            Color.Black,
                            radius = r,
                            center = Offset(
                                i * m *
                                        0.28f + m / 2,
                                m / 2
                            )
                        )
                    }
                }
                // Draws an open circle with a gap at the top and a hand from the center toward the
                // gap.
                17 -> {
                    val s = it as DrawScope
                    val stroke = s.line()
                    // Subtracting the whole stroke width from half the shorter side keeps the arc,
                    // whose stroke extends half its width on each side of the path, inside the
                    // area.
                    val arcRadius = s.size.minDimension / 2 -
                            stroke.width
                    // Compose measures angles clockwise from 3 o'clock, so starting at -60° and
                    // sweeping 300° ends at 240°, leaving a 60° gap between -120° and -60° at the
                    // top.
                    s.drawArc(
                        Color.Black,
                        startAngle = -60f, sweepAngle = 300f,
                        useCenter = false,
                        topLeft = Offset(s.center.x - arcRadius,
                            s.center.y - arcRadius),
                        size = Size(2 * arcRadius, 2 * arcRadius),
                        style = stroke)
                    // The hand points at -60°, where the arc starts; cos gives 0.5 and sin −0.866,
                    // and since y grows downward the tip lies up and right, 0.6 of the arc radius
                    // from the center.
                    val tipAngle = Math.toRadians(-60.0)
                    val tipLength = (arcRadius * 0.6f).toDouble()
                    s.drawLine(
                        Color.Black, s.center,
                        Offset(s.center.x + (cos(tipAngle) * tipLength).toFloat(),
                        s.center.y + (sin(tipAngle) * tipLength).toFloat()),
                        strokeWidth = stroke.width, cap = StrokeCap.Round)
                }

                // Draws a downward chevron of two 2.5dp lines that meet at (0.5m, 0.66m), coming
                // from (0.18m, 0.36m) and (0.82m, 0.36m).
                16 -> {
                    val s = it as DrawScope
                    val m = s.size.minDimension
                    val w = with(s) { 2.5.dp.toPx() }
                    val a = Offset(m * 0.18f, m * 0.36f)
                    val b = Offset(m * 0.5f, m * 0.66f)
                    val c = Offset(m * 0.82f, m * 0.36f)
                    s.drawLine(Color.Black, a, b, strokeWidth = w, cap = StrokeCap.Round)
                    s.drawLine(Color.Black, b, c, strokeWidth = w, cap = StrokeCap.Round)
                }

                15 -> {
                    val s = it as DrawScope
                    val m = s.size.minDimension
                    val stroke = s.line()
                    val w = stroke.width
                    // No center is given, so the circle sits at the scope's center; radius m/2 − w
                    // keeps its stroke within the shorter side.
                    s.drawCircle(
                        Color.Black,
                        radius = m / 2 - w,
                        style = stroke
                    )
                    // The filled triangle points right; its tip at 0.6m stays 0.06m left of the
                    // bar at 0.66m.
                    val play = Path().apply {
                        moveTo(m * 0.34f, m * 0.3f)
                        lineTo(m * 0.6f, m * 0.5f)
                        lineTo(m * 0.34f, m * 0.7f)
                        close()
                    }
                    s.drawPath(play, Color.Black)
                    // The bar is 1.2 times as thick as the circle's stroke.
                    s.drawLine(Color.Black,
                        Offset(m * 0.66f, m * 0.3f),
                        Offset(m * 0.66f, m * 0.7f),
                        strokeWidth = w * 1.2f, cap = StrokeCap.Round)
                }

                // Here w is the shorter side, not a width. Draws a centered stem, two diagonals
                // from 0.44w meeting at 0.7w just below the stem's end to form an arrowhead, and a
                // shelf line at 0.92w.
                14 -> {
                    val s = it as DrawScope
                    val w = s.size.minDimension
                    val stroke = with(s) { 2.dp.toPx() }
                    val midX = w / 2
                    s.drawLine(
                        Color.Black, Offset(midX, w * 0.08f),
                        Offset(midX, w * 0.68f),
                        strokeWidth = stroke, cap = StrokeCap.Round)
                    val barY = w * 0.44f
                    s.drawLine(Color.Black,
                        Offset(w * 0.24f, barY),
                        Offset(midX, w * 0.7f),
                        strokeWidth = stroke, cap = StrokeCap.Round)
                    s.drawLine(Color.Black,
                        Offset(w * 0.76f, barY),
                        Offset(midX, w * 0.7f),
                        strokeWidth = stroke, cap = StrokeCap.Round)
                    val shelfY = w * 0.92f
                    s.drawLine(Color.Black,
                        Offset(w * 0.14f, shelfY),
                        Offset(w * 0.86f, shelfY),
                        strokeWidth = stroke, cap = StrokeCap.Round)
                }

                // As in branches 7 and 24, only the accessibility description is set and Unit is
                // returned.
                13 -> {
                    (it as SemanticsPropertyReceiver).contentDescription = "Done"
                }

                // The cast still throws on a non-Long argument, although the value is then dropped
                // and Unit returned.
                12 -> {
                    it as Long
                    Unit
                }

                // Turns a regex match into its normalised text paired with its start index;
                // lower-casing and replacing the curly apostrophe means "Don’t" matched at 4
                // yields ("don't", 4).
                11 -> {
                    it as MatchResult
                    it.value
                        .lowercase()
                        .replace('’', '\'') to it.range.first
                }

                // Returns Values.copy with afterLast set to an empty string and every other field
                // kept.
                10 -> {
                    it as Values
                    it.copy(afterLast = "")
                }

                // Returns Values.copy with syncServer and syncToken both set to empty strings.
                9 -> {
                    it as Values
                    it.copy(syncServer = "", syncToken = "")
                }

                // Draws a white cross through the center using the full width and height rather
                // than the shorter side, so it reaches every edge of a non-square area.
                8 -> {
                    val s = it as DrawScope
                    val t = with(s) { 2.dp.toPx() }
                    val color = Color.White
                    s.drawLine(
                        color,
                        Offset(s.size.width / 2, 0f),
                        Offset(s.size.width / 2, s.size.height),
                        strokeWidth = t)
                    s.drawLine(
                        color,
                        Offset(0f, s.size.height / 2),
                        Offset(s.size.width, s.size.height / 2),
                        strokeWidth = t)
                }

                7 -> {
                    (it as SemanticsPropertyReceiver).contentDescription = "Add a podcast"
                }
                // Draws a left-pointing arrow: a shaft along the vertical middle to the right
                // edge, plus two arms from its left end.
                6 -> {
                    val s = it as DrawScope
                    val t = with(s) { 2.25.dp.toPx() }
                    val mid = s.size.height / 2
                    // The shared start sits half a stroke in from the left edge, so the shaft's
                    // square cap reaches exactly x = 0.
                    val c = Offset(t / 2, mid)
                    s.drawLine(Color.Black, c, Offset(s.size.width, c.y),
                        strokeWidth = t, cap = StrokeCap.Square)
                    // Each arm ends at x = mid and half a stroke from the top or bottom, so it
                    // moves mid − t/2 on both axes, giving 45° arms.
                    s.drawLine(Color.Black, c,
                        Offset(mid, t / 2),
                        strokeWidth = t, cap = StrokeCap.Square)
                    s.drawLine(Color.Black, c,
                        Offset(mid, s.size.height - t / 2),
                        strokeWidth = t, cap = StrokeCap.Square)
                }

                // A 1px line at y = 0.5 covers exactly the top pixel row across the full width;
                // its pattern comes from dots.
                5 -> {
                    val s = it as DrawScope
                    s.drawLine(
                        Color.Black,
                        Offset(0f, 0.5f),
                        Offset(s.size.width, 0.5f),
                        1f,
                        pathEffect = dots)
                }

                // Draws an X from corner to corner, with each endpoint inset by p, half the stroke
                // width, on both axes.
                4 -> {
                    val s = it as DrawScope
                    val t = with(s) { 2.25.dp.toPx() }
                    val p = t / 2
                    s.drawLine(Color.Black, Offset(p, p),
                        Offset(s.size.width - p, s.size.height - p),
                        strokeWidth = t, cap = StrokeCap.Square)
                    s.drawLine(Color.Black,
                        Offset(s.size.width - p, p),
                        Offset(p, s.size.height - p),
                        strokeWidth = t, cap = StrokeCap.Square)
                }

                // Ignores the argument without casting it and returns Unit.
                3 -> Unit

                // Formats the byte as two lower-case hex digits; the formatter treats a negative
                // Byte as unsigned, so 10 gives "0a" and -1 gives "ff".
                2 -> {
                    it as Byte
                    "%02x".format(it)
                }

                // Returns Episode.copy with completedAtMs taken from the wall clock at call time
                // and isArchived set to false.
                1 -> {
                    it as Episode
                    it.copy(
                        completedAtMs = System.currentTimeMillis(),
                        isArchived = false)
                }

                // Joins the pair with one space, so ("Ep", 3) yields "Ep 3"; element types go
                // unchecked by the cast.
                0 -> {
                    it as Pair<String, Int>
                    "${it.first} ${it.second}"
                }

                else ->
                {
                    // Runs for every classId outside 0 to 28 and returns "w" followed by the
                    // episode id, e.g. "w42".
                    it as Episode
                    "w" +
                            it.id
                }
            }
        }
    }
}
