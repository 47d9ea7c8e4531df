/*
 * Wraps one of two row composables as a Function2 so Compose can call it again with a composer.
 * ClassId 0 draws ContentKt.ContentRow, and any other value draws RowsKt.ValueRow, both with
 * the saved label and value. The flags argument is only unboxed. The call receives the saved
 * $$changed with its lowest bit set, passed through updateChangedFlags.
 */
package app.galrator.android.ui;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;

import app.galrator.android.feeds.Net;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class RowLambda implements Function2 {
    /**
     * The bitmask captured when the row was first composed, reused on every invoke.
     */
    public final int $$changed;
    public final int classId;
    public final String label;
    public final String value;

    public RowLambda(int changed, int classId, String label, String value) {
        this.classId = classId;
        this.label = label;
        this.value = value;
        this.$$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        ((Integer) flags).intValue();
        switch (this.classId) {
            case 0: {
                String label = this.label;
                String value = this.value;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                ContentKt.ContentRow(label, value, composerImpl, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                break;
            }
            default: {
                String label = this.label;
                String value = this.value;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                RowsKt.ValueRow(label, value, composerImpl, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
