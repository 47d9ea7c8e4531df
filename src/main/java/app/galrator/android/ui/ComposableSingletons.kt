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
     * leave it untracked, and the body. instance_0 is empty, so this draws nothing.
     */
    @JvmField
    val lambda_1 =
        composableLambdaInstance(
            1642345228,
            false,
            instance_0,
        )
    /**
     * Wraps another empty body, so any slot given this lambda renders no content.
     */
    @JvmField
    val lambda_2 =
        composableLambdaInstance(
            1148049875,
            false,
            instance_1,
        )
    // lambda_3, lambda_10 and lambda_11 wrapped bodies (commonLambda3a-c) that the tree does not hold and nothing uses.
    /**
     * Draws StopIcon through instance_2.
     */
    @JvmField
    val lambda_4 =
        composableLambdaInstance(
            241900718,
            false,
            instance_2,
        )
    /**
     * lambda_5 and lambda_6 both draw PlayPauseIcon at 18 dp and differ only in the Boolean passed
     * first: true here, false in lambda_6.
     */
    @JvmField
    val lambda_5 =
        composableLambdaInstance(
            113255973,
            false,
            instance_3,
        )
    @JvmField
    val lambda_6 =
        composableLambdaInstance(
            -415663066,
            false,
            instance_4,
        )
    /**
     * lambda_7 to lambda_9 draw DownloadIcon, a 20 dp ChapterListIcon and ScissorsIcon, in that
     * order.
     */
    @JvmField
    val lambda_7 =
        composableLambdaInstance(
            -944582105,
            false,
            instance_5,
        )
    @JvmField
    val lambda_8 =
        composableLambdaInstance(
            -1473501144,
            false,
            instance_6,
        )
    @JvmField
    val lambda_9 =
        composableLambdaInstance(
            1640801669,
            false,
            instance_7,
        )
}

/**
 * Keeps one reused, untracked lambda that draws CloseX through instance_8.
 */
object FeedbackSingletons {
    /**
     * Its key is separate from every key in the Common object.
     */
    @JvmField
    val lambda_1 =
        composableLambdaInstance(
            -1562705114,
            false,
            instance_8,
        )
}

/**
 * Composable bodies that don't capture any state.
 */
internal val instance_0: @Composable () -> Unit = {}

internal val instance_1: @Composable () -> Unit = {}

internal val instance_2: @Composable () -> Unit = {
    StopIcon()
}

internal val instance_3: @Composable () -> Unit = {
    PlayPauseIcon(true, 18.dp)
}

internal val instance_4: @Composable () -> Unit = {
    PlayPauseIcon(false, 18.dp)
}

internal val instance_5: @Composable () -> Unit = {
    DownloadIcon()
}

internal val instance_6: @Composable () -> Unit = {
    ChapterListIcon(20.dp)
}

internal val instance_7: @Composable () -> Unit = {
    ScissorsIcon()
}

/**
 * instance_8 and instance_9 draw the same CloseX. Only instance_8 is wrapped by a singleton.
 */
internal val instance_8: @Composable () -> Unit = {
    CloseX()
}

internal val instance_9: @Composable () -> Unit = {
    CloseX()
}

internal val instance_10: @Composable () -> Unit = {
    TranscriptIcon(26.dp)
}

/**
 * The text is the Unicode minus sign, not an ASCII hyphen. Both it and the plus in instance_12 use
 * bold titleMedium.
 */
internal val instance_11: @Composable () -> Unit = {
    TextMMD(
        text = "−",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

internal val instance_12: @Composable () -> Unit = {
    TextMMD(
        text = "+",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

internal val instance_13: @Composable () -> Unit = {
    TextMMD(text = "Name")
}

internal val instance_14: @Composable () -> Unit = {
    TextMMD(text = "What happened?")
}

/**
 * The icon alone carries no text, so contentDescription supplies the label that accessibility
 * services read.
 */
internal val instance_15: @Composable () -> Unit = {
    Icon(
        imageVector = SlidersIcon,
        contentDescription = "Settings",
    )
}

internal val instance_16: @Composable () -> Unit = {
    DownloadIcon()
}

internal val instance_17: @Composable () -> Unit = {
    ChapterListIcon(20.dp)
}

internal val instance_18: @Composable () -> Unit = {
    ScissorsIcon()
}

/**
 * The Column stacks the title above the note, from the top and aligned to the start edge, so the
 * two stay together in any layout that hosts this slot.
 */
internal val instance_19: @Composable () -> Unit = {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionTitle("Also add to a playlist")
        Note("Make one first: select episodes, then Playlist.")
    }
}

internal val instance_20: @Composable () -> Unit = {
    SectionTitle("Learned from you")
}

/**
 * Same glyph and style as instance_11. instance_22 likewise matches instance_12.
 */
internal val instance_21: @Composable () -> Unit = {
    TextMMD(
        text = "−",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

internal val instance_22: @Composable () -> Unit = {
    TextMMD(
        text = "+",
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

internal val instance_23: @Composable () -> Unit = {
    Hairline()
}

/**
 * With no wrapper, the title and note go straight into the caller's layout, which decides how they
 * are arranged.
 */
internal val instance_24: @Composable () -> Unit = {
    SectionTitle("Cuts")
    Note("On = cut, off = keep.")
}

/**
 * Empty body; it renders nothing when placed in a slot.
 */
internal val instance_25: @Composable () -> Unit = {}

internal val instance_26: @Composable () -> Unit = {
    SectionTitle("Scripture")
}

internal val instance_27: @Composable () -> Unit = {
    SectionTitle("Chapters")
}

internal val instance_28: @Composable () -> Unit = {
    SectionTitle("Show notes")
}

/**
 * Also empty, so the slot stays blank.
 */
internal val instance_29: @Composable () -> Unit = {}
