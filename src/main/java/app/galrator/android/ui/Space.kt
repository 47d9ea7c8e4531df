/*
 * Gathers spacing and size constants in one holder; BannerText is a text size of 20.5 sp, and the
 * rest are Dp values.
 */
package app.galrator.android.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object Space {
    val BannerText = 20.5.sp
    val Margin = 16.dp

    val Header = 64.dp
    /**
     * Slot is one more than Header, so 65, and RowArtText adds 32 to RowArt, giving 88.
     */
    val Slot = Header + 1.dp
    val Rule = 3.dp
    val Section = 28.dp

    val RowPad = 14.dp
    val RowArt = 56.dp
    val RowArtText = RowArt + 32.dp

    // The back slot, rows and the icon column all share the header's size.
    val BackSlot = Header

    val Row = BackSlot

    val IconColumn = Row

    // ChoiceText is set to 60 and ChoiceDivider to 57 as literals, not derived from Header.
    val ChoiceText = 60.dp

    val ChoiceDivider = 57.dp

    val DividerEnd = 8.dp

    val Sheet = 12.dp

    val SheetRule = 2.dp

    val GutterEnd = 4.dp
}
