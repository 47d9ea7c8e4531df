/*
 * Calls one of two icon composables again with the saved enabled flag and size: classId 0 draws
 * IconsKt.PickMark_rAjV9yQ, and every other id draws IconsKt.PlayPauseIcon_rAjV9yQ. The incoming
 * flags are only null-checked through getClass. The composable receives the saved $$changed with
 * its lowest bit set, passed through updateChangedFlags.
 */
package app.galrator.android.ui;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PickingIconLambda implements Function2 {
    public final int $$changed;
    public final int classId;
    public final boolean enabled;
    public final float size;

    /**
     * The parameter order differs from the field order: size comes first, then changed, classId
     * and enabled.
     */
    public PickingIconLambda(float size, int changed, int classId, boolean enabled) {
        this.classId = classId;
        this.enabled = enabled;
        this.size = size;
        this.$$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        ((Integer) flags).getClass();
        switch (this.classId) {
            case 0: {
                boolean enabled = this.enabled;
                float size = this.size;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                IconsKt.PickMark_rAjV9yQ(enabled, size, composerImpl, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), 0);
                break;
            }
            default: {
                boolean enabled = this.enabled;
                float size = this.size;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                IconsKt.PlayPauseIcon_rAjV9yQ(enabled, size, composerImpl, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
