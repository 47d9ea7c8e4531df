/*
 * The app's small icons. Each is a canvas of the given size that runs one of the drawings kept
 * elsewhere: ContentLambda's DrawScope branches, BooleanSetter's two-state drawings and LinkIcon.kt.
 * Also here: the stroke and dot pattern those drawings share, the sliders vector from
 * ActionById, the add square, and the explicit mark that text shows inline. The player's icons
 * keep the JVM names the icon restart lambdas (PlayerIconLambda and others) call from Java.
 */
package app.galrator.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import app.galrator.android.ActionById
import app.galrator.android.BooleanSetter
import app.galrator.android.linkIcon

/** The outline stroke the line icons share: 2 dp with round ends. */
fun DrawScope.line(): Stroke = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round)

/** One pixel on, two off: the pattern of dotted rules. */
val dots: PathEffect = PathEffect.dashPathEffect(floatArrayOf(1f, 2f))

/** Runs [drawing] on a canvas of [width] by [height]. */
@Composable
private fun Drawn(width: Dp, height: Dp = width, drawing: (DrawScope) -> Any?) {
    Canvas(Modifier.size(width, height)) { drawing(this) }
}

/** A diagonal cross, for closing. */
@Composable
fun CloseX() = Drawn(18.dp, drawing = ContentLambda(4))

/** A left-pointing arrow, for going back. */
@Composable
fun BackArrow() = Drawn(22.dp, 18.dp, ContentLambda(6))

/** An arrow down onto a shelf. */
@Composable
@JvmName("DownloadIcon_kHDZbjc")
fun DownloadIcon(size: Dp = 20.dp) = Drawn(size, drawing = ContentLambda(14))

/** A play mark and a bar in a circle. */
@Composable
@JvmName("NextChapterIcon_kHDZbjc")
fun NextChapterIcon(size: Dp) = Drawn(size, drawing = ContentLambda(15))

/** A downward chevron. */
@Composable
@JvmName("ChevronDownIcon_kHDZbjc")
fun ChevronDownIcon(size: Dp) = Drawn(size, drawing = ContentLambda(16))

/** A dial open at the top with one hand. */
@Composable
@JvmName("TimerIcon_kHDZbjc")
fun TimerIcon(size: Dp) = Drawn(size, drawing = ContentLambda(17))

/** Three dots in a row. */
@Composable
@JvmName("MoreIcon_kHDZbjc")
fun MoreIcon(size: Dp = 24.dp) = Drawn(size, drawing = ContentLambda(18))

/** Five bars like a level meter. */
@Composable
@JvmName("AudioIcon_kHDZbjc")
fun AudioIcon(size: Dp) = Drawn(size, drawing = ContentLambda(19))

/** Open scissors. */
@Composable
@JvmName("ScissorsIcon_kHDZbjc")
fun ScissorsIcon(size: Dp = 20.dp) = Drawn(size, drawing = ContentLambda(20))

/** A filled rounded square. */
@Composable
@JvmName("StopIcon_kHDZbjc")
fun StopIcon(size: Dp = 18.dp) = Drawn(size, drawing = ContentLambda(21))

/** Two bars while [playing], a play triangle otherwise: the icon shows the state, not the action. */
@Composable
@JvmName("PlayPauseIcon_rAjV9yQ")
fun PlayPauseIcon(playing: Boolean, size: Dp) = Drawn(size, drawing = BooleanSetter(9, playing))

/** A tick in a filled square when [checked], an empty square otherwise. */
@Composable
@JvmName("PickMark_rAjV9yQ")
fun PickMark(checked: Boolean, size: Dp = 22.dp) = Drawn(size, drawing = BooleanSetter(6, checked))

/**
 * A chapter's on/off mark on the Episode screen and in Playing's chapters: PickMark's tick while
 * [checked], faded while the chapter can't be switched ([enabled] false). The control holding it
 * reads out as on or off.
 */
@Composable
@JvmName("ChapterCheck_6a0pyJM")
fun ChapterCheck(checked: Boolean, enabled: Boolean, size: Dp) = Canvas(
    Modifier.size(size).alpha(if (enabled) 1f else 0.4f).semantics { toggleableState = ToggleableState(checked) },
) { BooleanSetter(6, checked)(this) }

/** A circular arrow, turning back when [back] and forward otherwise. */
@Composable
@JvmName("SkipIcon_6a0pyJM")
fun SkipIcon(size: Dp, back: Boolean) = Drawn(size, drawing = BooleanSetter(7, back))

/** A speech bubble, filled while [on]. */
@Composable
@JvmName("TranscriptIcon__orJrPs")
fun TranscriptIcon(size: Dp, on: Boolean = false) = Drawn(size, drawing = BooleanSetter(8, on))

/** A bulleted list in a circle, filled while [on]. */
@Composable
@JvmName("ChapterListIcon__orJrPs")
fun ChapterListIcon(size: Dp, on: Boolean = false) = Drawn(size, drawing = BooleanSetter(10, on))

/** A filled triangle pointing up when [up] and down otherwise. */
@Composable
fun Triangle(up: Boolean) = Drawn(14.dp, 9.dp, BooleanSetter(4, up))

/** Two linked rounded outlines in [color]. */
@Composable
@JvmName("LinkIcon_iPRSM58")
fun LinkIcon(color: Color, size: Dp = 20.dp) = Drawn(size, drawing = linkIcon(color))

/** A lens with its handle to the lower right, for search. */
@Composable
fun Magnifier(size: Dp = 24.dp) {
    Canvas(Modifier.size(size)) {
        val stroke = line()
        val m = this.size.minDimension
        val r = m * 0.3f
        val c = Offset(m * 0.42f, m * 0.42f)
        drawCircle(Color.Black, radius = r, center = c, style = stroke)
        // The handle leaves the lens at 45 degrees, where r·cos 45° is about 0.71r.
        drawLine(
            Color.Black,
            Offset(c.x + r * 0.71f, c.y + r * 0.71f),
            Offset(m * 0.88f, m * 0.88f),
            strokeWidth = stroke.width, cap = StrokeCap.Round,
        )
    }
}

/** The settings glyph of three sliders, built once from ActionById's vector. */
val SlidersIcon: ImageVector by lazy { ActionById(6)() as ImageVector }

/**
 * A black square with a white cross, in an icon-sized tap target that reads "Add a podcast".
 */
@Composable
fun AddSquare(onClick: () -> Unit) {
    Box(
        Modifier.size(Space.IconColumn).semantics { ContentLambda(7)(this) }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(30.dp)) {
            ContentLambda(21)(this)
            // The cross spans its whole area, so it is drawn inset to sit inside the square.
            inset(this.size.minDimension * 0.27f) { ContentLambda(8)(this) }
        }
    }
}

/** The inline-content id that withExplicit places and ExplicitMark fills. */
private const val EXPLICIT = "explicit"

/** Inline content for text made by withExplicit: the "E" tile, one em square. */
val ExplicitMark: Map<String, InlineTextContent> = mapOf(
    EXPLICIT to InlineTextContent(Placeholder(1.em, 1.em, PlaceholderVerticalAlign.TextCenter)) {
        SmallContent.explicitMarkTile(it)
    },
)

/** This text followed by the explicit mark when [explicit]; shown with `inlineContent = ExplicitMark`. */
fun String.withExplicit(explicit: Boolean): AnnotatedString = buildAnnotatedString {
    append(this@withExplicit)
    if (explicit) {
        append(" ")
        appendInlineContent(EXPLICIT, "Explicit")
    }
}
