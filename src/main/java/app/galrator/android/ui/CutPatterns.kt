/*
 * The fills that tell skipped stretches apart in black and white: each kind of skip gets a
 * pattern (CutPattern), drawCut paints one into a rectangle, and CutStrip lays the skips of a
 * time window side by side over the seek bar, each bar filled and outlined by DrawCuts.
 */
package app.galrator.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.dp
import app.galrator.android.ActionById
import app.galrator.android.play.Skip

/** How a skipped stretch is filled. */
/** A stretch of a cut strip; a Cut is drawn in the pattern of its skip's kind. */
sealed class Block {
    class Cut(val skip: Skip) : Block()
}

enum class CutPattern {
    /** Diagonal lines: sponsors and plugs. */
    Hatch,

    /** Upright lines: theme music, intros and outros. */
    Bars,

    /** The sparse dither of ActionById: chapters switched off and the listener's own cuts. */
    Dither,

    /** Solid black: flagged content. */
    Solid,
}

/** The pattern of a skip of [kind] (a segment kind of Kinds, or the player's own skip kinds). */
fun cutPattern(kind: String?): CutPattern = when (kind) {
    "ad", "selfPromotion" -> CutPattern.Hatch
    "themeSong", "intro", "outro" -> CutPattern.Bars
    "sexual" -> CutPattern.Solid
    else -> CutPattern.Dither
}

@JvmName("cutPatternOf")
fun String?.cutPattern(): CutPattern = cutPattern(this)

/** The dither brush, made once. */
private val dither: Brush by lazy { ActionById(21)() as Brush }

/** Fills the rectangle at [topLeft] of [size] with [pattern]; nothing is drawn outside it. */
fun DrawScope.drawCut(pattern: CutPattern, topLeft: Offset, size: Size) {
    clipRect(topLeft.x, topLeft.y, topLeft.x + size.width, topLeft.y + size.height) {
        val step = 4.dp.toPx()
        val stroke = 1.dp.toPx()
        when (pattern) {
            CutPattern.Solid -> drawRect(Color.Black, topLeft, size)
            CutPattern.Dither -> drawRect(dither, topLeft, size)
            CutPattern.Bars -> {
                var x = topLeft.x + step / 2
                while (x < topLeft.x + size.width) {
                    drawLine(Color.Black, Offset(x, topLeft.y), Offset(x, topLeft.y + size.height), stroke)
                    x += step
                }
            }
            CutPattern.Hatch -> {
                // Lines rising to the right, started far enough left that the corner is covered.
                var x = topLeft.x - size.height
                while (x < topLeft.x + size.width) {
                    drawLine(
                        Color.Black,
                        Offset(x, topLeft.y + size.height),
                        Offset(x + size.height, topLeft.y),
                        stroke,
                    )
                    x += step
                }
            }
        }
    }
}

/** The [skips] that fall between [start] and [end] seconds, placed along the strip's width. */
@Composable
fun CutStrip(start: Double, end: Double, skips: List<Skip>, modifier: Modifier) {
    val shown = skips.filter { it.end > start && it.start < end }
    val draw = remember(shown, start, end) { DrawCuts(shown, start, end - start, end) }
    // An empty or unknown window has nothing to place.
    if (end <= start) return
    Canvas(modifier) { draw(this) }
}
