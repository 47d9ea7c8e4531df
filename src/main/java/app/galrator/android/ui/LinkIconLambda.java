/*
 * Captures a color, a size and a changed bitmask so Compose can call IconsKt.LinkIcon_iPRSM58 again
 * with a new composer; the color is kept as a packed long and passed on unchanged.
 */
package app.galrator.android.ui;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LinkIconLambda implements Function2 {
    public final /* synthetic */ long $color;
    public final /* synthetic */ int $$changed;
    public final /* synthetic */ float $size;

    public LinkIconLambda(long color, float size, int changed) {
        this.$color = color;
        this.$size = size;
        this.$$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        ((Integer) flags).getClass();
        // Only the saved bitmask, with its lowest bit set, is passed on; the flags argument is
        // used for nothing beyond its null check.
        int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
        IconsKt.LinkIcon_iPRSM58(this.$color, this.$size, (ComposerImpl) composer, changedFlags, 0);
        return Unit.INSTANCE;
    }
}
