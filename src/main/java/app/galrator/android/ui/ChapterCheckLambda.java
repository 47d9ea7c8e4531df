/*
 * Captures checked, enabled, size and a changed bitmask so Compose can run
 * IconsKt.ChapterCheck_6a0pyJM again with a new composer, passing the three values in the order
 * they were captured.
 */
package app.galrator.android.ui;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ChapterCheckLambda implements Function2 {
    public final /* synthetic */ boolean $checked;
    public final /* synthetic */ int $$changed;
    public final /* synthetic */ boolean $enabled;
    public final /* synthetic */ float $size;

    public ChapterCheckLambda(boolean checked, boolean enabled, float size, int changed) {
        this.$checked = checked;
        this.$enabled = enabled;
        this.$size = size;
        this.$$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        ((Integer) flags).getClass();
        // The saved bitmask, not the incoming flags, drives the call; its lowest bit is set before
        // updateChangedFlags.
        int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
        IconsKt.ChapterCheck_6a0pyJM(this.$checked, this.$enabled, this.$size, (ComposerImpl) composer, changedFlags);
        return Unit.INSTANCE;
    }
}
