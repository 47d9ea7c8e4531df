/*
 * Holds the arguments of one of two composables so Compose can run it again with a new composer.
 * The first constructor sets classId 0 and stores a Picking, an item list, two callbacks and a
 * label for HomeRowsKt.PickActions. The second sets classId 1 and stores a label, text, a selected
 * flag, a click callback and content for PlayingScreenKt.BarCell. Both share the untyped fields
 * first through fourth, so invoke casts them by classId, and a mismatch throws ClassCastException.
 */
package app.galrator.android.ui;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class PickingComposable implements Function2 {
    public final int $$changed;
    /**
     * A second bitmask that is passed on as is; only $$changed gets its lowest bit set and goes
     * through updateChangedFlags.
     */
    public final int $$changed2;
    public final int classId;
    public final Object first;
    public final Serializable second;
    public final Function third;
    public final Function fourth;
    public final String label;

    /**
     * Sets classId 0; third and fourth are Function1 callbacks that PickActions receives in that
     * same order.
     */
    public PickingComposable(Picking picking, ArrayList items, Function1 third, Function1 fourth, String label, int changed, int changed2) {
        this.classId = 0;
        this.first = picking;
        this.second = items;
        this.third = third;
        this.fourth = fourth;
        this.label = label;
        this.$$changed = changed;
        this.$$changed2 = changed2;
    }

    /**
     * Sets classId 1; the boxed selected value is kept in the Serializable field and cast back to
     * Boolean in invoke.
     */
    public PickingComposable(String label, String text, Boolean selected, Function0 onClick, ComposableLambdaImpl content, int changed, int changed2) {
        this.classId = 1;
        this.label = label;
        this.first = text;
        this.second = selected;
        this.third = onClick;
        this.fourth = content;
        this.$$changed = changed;
        this.$$changed2 = changed2;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        switch (this.classId) {
            case 0: {
                ((Integer) flags).getClass();
                Picking picking = (Picking) this.first;
                ArrayList items = (ArrayList) this.second;
                Function1 third = (Function1) this.third;
                Function1 fourth = (Function1) this.fourth;
                String label = this.label;
                int changed2 = this.$$changed2;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                HomeRowsKt.PickActions(picking, items, third, fourth, label, composerImpl, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), changed2);
                break;
            }
            default: {
                ((Integer) flags).getClass();
                String label = this.label;
                String text = (String) this.first;
                Boolean selected = (Boolean) this.second;
                Function0 onClick = (Function0) this.third;
                ComposableLambdaImpl content = (ComposableLambdaImpl) this.fourth;
                int changed2 = this.$$changed2;
                ComposerImpl composerImpl = (ComposerImpl) composer;
                PlayingScreenKt.BarCell(label, text, selected, onClick, (Function2) content, composerImpl, RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1), changed2);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
