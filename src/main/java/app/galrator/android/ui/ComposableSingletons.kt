/*
 * Holds small composable UI pieces as top-level values: icons, plus and minus glyphs, labels and
 * section headings. The two objects wrap some of them with composableLambdaInstance, so each
 * wrapped lambda is built once and reused across recompositions. Each lambda_N field pairs a fixed
 * integer key with one body. Each also passes false for tracking, so the runtime treats it as a
 * stable instance that reads no captured state.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calralin.mmd.components.text.TextMMD

/**
 * Composable lambdas that don't capture any state.
 */
object CommonSingletons {
    /**
     * The arguments are the key the Compose runtime uses to identify this lambda's group, false to
     * leave it untracked, and the body. emptyBody is empty, so this draws nothing.
     */
    @JvmField
    val emptySlot =
        composableLambdaInstance(
            1642345228,
            false,
            emptyBody,
        )
    /**
     * Wraps another empty body, so any slot given this lambda renders no content.
     */
    @JvmField
    val emptySlotAlt =
        composableLambdaInstance(
            1148049875,
            false,
            emptyBodyAlt,
        )
    /**
     * Draws StopIcon through stopSquareGlyph.
     */
    @JvmField
    val stopIconSlot =
        composableLambdaInstance(
            241900718,
            false,
            stopSquareGlyph,
        )
    /**
     * pauseIconSlot and playIconSlot both draw PlayPauseIcon at 18 dp and differ only in the Boolean passed
     * first: true here, false in playIconSlot.
     */
    @JvmField
    val pauseIconSlot =
        composableLambdaInstance(
            113255973,
            false,
            pauseBarsGlyph,
        )
    @JvmField
    val playIconSlot =
        composableLambdaInstance(
            -415663066,
            false,
            playTriangleGlyph,
        )
    /**
     * downloadIconSlot to scissorsIconSlot draw DownloadIcon, a 20 dp ChapterListIcon and ScissorsIcon, in that
     * order.
     */
    @JvmField
    val downloadIconSlot =
        composableLambdaInstance(
            -944582105,
            false,
            downloadGlyph,
        )
    @JvmField
    val chapterListSlot =
        composableLambdaInstance(
            -1473501144,
            false,
            chapterListGlyph,
        )
    @JvmField
    val scissorsIconSlot =
        composableLambdaInstance(
            1640801669,
            false,
            scissorsGlyph,
        )
}

/**
 * Keeps one reused, untracked lambda that draws CloseX through closeCross.
 */
object FeedbackSingletons {
    /**
     * Its key is separate from every key in the Common object.
     */
    @JvmField
    val closeIconSlot =
        composableLambdaInstance(
            -1562705114,
            false,
            closeCross,
        )
}

/**
 * Composable bodies that don't capture any state.
 */
internal val emptyBody: @Composable () -> Unit = {}

internal val emptyBodyAlt: @Composable () -> Unit = {}

internal val stopSquareGlyph: @Composable () -> Unit = {
    StopIcon()
}

internal val pauseBarsGlyph: @Composable () -> Unit = {
    PlayPauseIcon(true, 18.dp)
}

internal val playTriangleGlyph: @Composable () -> Unit = {
    PlayPauseIcon(false, 18.dp)
}

internal val downloadGlyph: @Composable () -> Unit = {
    DownloadIcon()
}

internal val chapterListGlyph: @Composable () -> Unit = {
    ChapterListIcon(20.dp)
}

internal val scissorsGlyph: @Composable () -> Unit = {
    ScissorsIcon()
}

/**
 * closeCross and closeCrossPlain draw the same CloseX. Only closeCross is wrapped by a singleton.
 */
internal val closeCross: @Composable () -> Unit = {
    CloseX()
}

internal val closeCrossPlain: @Composable () -> Unit = {
    CloseX()
}

internal val transcriptBubbleGlyph: @Composable () -> Unit = {
    TranscriptIcon(26.dp)
}

/**
 * The text is the Unicode minus sign, not an ASCII hyphen. Both it and the plus in stepPlusGlyph use
 * bold titleMedium.
 */
internal val stepMinusGlyph: @Composable () -> Unit = {
    TextMMD(
        text = "−",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

internal val stepPlusGlyph: @Composable () -> Unit = {
    TextMMD(
        text = "+",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

internal val playlistNamePlaceholder: @Composable () -> Unit = {
    TextMMD(text = "Name")
}

internal val problemNotePlaceholder: @Composable () -> Unit = {
    TextMMD(text = "What happened?")
}

/**
 * The icon alone carries no text, so contentDescription supplies the label that accessibility
 * services read.
 */
internal val settingsSlidersIcon: @Composable () -> Unit = {
    Icon(
        imageVector = SlidersIcon,
        contentDescription = "Settings",
    )
}

internal val downloadGlyphPlain: @Composable () -> Unit = {
    DownloadIcon()
}

internal val chapterListGlyphPlain: @Composable () -> Unit = {
    ChapterListIcon(20.dp)
}

internal val scissorsGlyphPlain: @Composable () -> Unit = {
    ScissorsIcon()
}

/**
 * The Column stacks the title above the note, from the top and aligned to the start edge, so the
 * two stay together in any layout that hosts this slot.
 */
internal val addToPlaylistHeading: @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("Also add to a playlist")
        Note("Make one first: select episodes, then Playlist.")
    }
}

internal val learnedLessonsTitle: @Composable () -> Unit = {
    SectionTitle("Learned from you")
}

/**
 * Same glyph and style as stepMinusGlyph. plusGlyphSpare likewise matches stepPlusGlyph.
 */
internal val minusGlyphSpare: @Composable () -> Unit = {
    TextMMD(
        text = "−",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

internal val plusGlyphSpare: @Composable () -> Unit = {
    TextMMD(
        text = "+",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

internal val extrasTopHairline: @Composable () -> Unit = {
    Hairline()
}

/**
 * With no wrapper, the title and note go straight into the caller's layout, which decides how they
 * are arranged.
 */
internal val cutsHeading: @Composable () -> Unit = {
    SectionTitle("Cuts")
    Note("On = cut, off = keep.")
}

/**
 * Empty body; it renders nothing when placed in a slot.
 */
internal val blankSlot: @Composable () -> Unit = {}

internal val scriptureTitle: @Composable () -> Unit = {
    SectionTitle("Scripture")
}

internal val chaptersTitle: @Composable () -> Unit = {
    SectionTitle("Chapters")
}

internal val showNotesTitle: @Composable () -> Unit = {
    SectionTitle("Show notes")
}

/**
 * Also empty, so the slot stays blank.
 */
internal val blankSlotSpare: @Composable () -> Unit = {}
