/*
 * Calls one of three player icons again at a saved size with a ripple flag: classId 0 draws the
 * chapter list icon, 1 the skip icon, and any other id the transcript icon. The four-argument
 * constructor always picks 1, while the five-argument one takes the id. The two bitmasks swap
 * roles between branches. ChapterListIcon and TranscriptIcon receive an adjusted $$changed and the
 * raw $$changed1, while SkipIcon receives the raw $$changed and an adjusted $$changed1, so the
 * order of constructor arguments matters.
 */
package app.galrator.android.ui;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlayerIconFlagLambda implements Function2 {
    public final /* synthetic */ int $$changed;
    public final /* synthetic */ int $$changed1;
    public final int classId;
    public final /* synthetic */ boolean $ripple;
    public final /* synthetic */ float $size;

    /**
     * The argument order here is size, changed, changed1, ripple, unlike the other constructor,
     * where ripple comes second.
     */
    public PlayerIconFlagLambda(float size, int changed, int changed1, boolean ripple) {
        this.classId = 1;
        this.$$changed = changed;
        this.$ripple = ripple;
        this.$size = size;
        this.$$changed1 = changed1;
    }

    public PlayerIconFlagLambda(float size, boolean ripple, int changed, int changed1, int classId) {
        this.classId = classId;
        this.$size = size;
        this.$ripple = ripple;
        this.$$changed = changed;
        this.$$changed1 = changed1;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        ((Integer) flags).getClass();
        switch (this.classId) {
            case 0: {
                boolean ripple = this.$ripple;
                int changed1 = this.$$changed1;
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                IconsKt.ChapterListIcon__orJrPs(this.$size, ripple, (ComposerImpl) composer, changedFlags, changed1);
                break;
            }
            case 1: {
                boolean ripple = this.$ripple;
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed1 | 1);
                IconsKt.SkipIcon_6a0pyJM(this.$size, ripple, (ComposerImpl) composer, changedFlags);
                break;
            }
            default: {
                boolean ripple = this.$ripple;
                int changed1 = this.$$changed1;
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                IconsKt.TranscriptIcon__orJrPs(this.$size, ripple, (ComposerImpl) composer, changedFlags, changed1);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
