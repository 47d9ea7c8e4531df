/*
 * Calls HomeRowsKt.PickSheet again with the saved picking and onPicked callback. Both classId
 * branches make the same call, so the id doesn't change what is drawn. The saved $$changed gets
 * its lowest bit set and goes through updateChangedFlags, while the incoming flags are only
 * null-checked.
 */
package app.galrator.android.ui;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PickSheetLambda implements Function2 {
    public final int $$changed;
    public final int classId;
    public final Picking picking;
    public final Function1 onPicked;

    /**
     * ClassId is stored, but since the branches match, every value behaves alike; changed is the
     * bitmask from the first composition.
     */
    public PickSheetLambda(Picking picking, Function1 onPicked, int changed, int classId) {
        this.classId = classId;
        this.picking = picking;
        this.onPicked = onPicked;
        this.$$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        ((Integer) flags).getClass();
        switch (this.classId) {
            case 0: {
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                HomeRowsKt.PickSheet(this.picking, this.onPicked, (ComposerImpl) composer, changedFlags);
                break;
            }
            default: {
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                HomeRowsKt.PickSheet(this.picking, this.onPicked, (ComposerImpl) composer, changedFlags);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
