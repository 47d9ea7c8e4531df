/*
 * Gathers spacing and size constants in one abstract holder; BannerText is a text size built by
 * getSp from 20.5, and the rest are plain floats.
 */
package app.galrator.android.ui;

import app.galrator.android.UuidKt__UuidKt;

public abstract class Space {
    public static final long BannerText = UuidKt__UuidKt.getSp(20.5d);
    public static final float Margin = 16;

    public static final float Header = 64;
    /**
     * Slot is one more than Header, so 65, and RowArtText adds 32 to RowArt, giving 88.
     */
    public static final float Slot = Header + 1;
    public static final float Rule = 3;
    public static final float Section = 28;

    public static final float RowPad = 14;
    public static final float RowArt = 56;
    public static final float RowArtText = RowArt + 32;

    public static final float BackSlot;

    public static final float Row;

    public static final float IconColumn;

    public static final float ChoiceText;

    public static final float ChoiceDivider;

    public static final float DividerEnd = 8;

    public static final float Sheet = 12;

    public static final float SheetRule = 2;

    public static final float GutterEnd = 4;

    static {
        // The back slot, rows and the icon column all share the header's size.
        BackSlot = Header;
        Row = BackSlot;
        IconColumn = Row;
        // ChoiceText is set to 60 and ChoiceDivider to 57 as literals, not derived from Header.
        ChoiceText = 60;
        ChoiceDivider = 57;
    }
}
