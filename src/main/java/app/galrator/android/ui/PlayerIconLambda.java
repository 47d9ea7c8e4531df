/*
 * Calls one of eight icon composables again at the saved size, chosen by classId: 0 download, 1
 * next chapter, 2 chevron down, 3 timer, 4 more, 5 audio, 6 scissors. Any other id draws the stop
 * icon. Each branch receives the saved $$changed with its lowest bit set, passed through
 * updateChangedFlags, not the incoming flags, which are only null-checked. A new icon needs its
 * own case before default, because default catches every id above 6 and every negative id.
 */
package app.galrator.android.ui;

import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PlayerIconLambda implements Function2 {
    public final int $$changed;
    public final int classId;
    public final float size;

    /**
     * Size comes first and reaches every icon unchanged; changed is the first-composition bitmask
     * and classId picks the branch.
     */
    public PlayerIconLambda(float size, int changed, int classId) {
        this.classId = classId;
        this.size = size;
        this.$$changed = changed;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composer, Object flags) {
        ((Integer) flags).getClass();
        // For example, classId 7 and classId -1 both reach the default branch and draw StopIcon.
        switch (this.classId) {
            case 0: {
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                IconsKt.DownloadIcon_kHDZbjc(this.size, (ComposerImpl) composer, changedFlags, 0);
                break;
            }
            case 1: {
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                IconsKt.NextChapterIcon_kHDZbjc(this.size, (ComposerImpl) composer, changedFlags);
                break;
            }
            case 2: {
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                IconsKt.ChevronDownIcon_kHDZbjc(this.size, (ComposerImpl) composer, changedFlags);
                break;
            }
            case 3: {
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                IconsKt.TimerIcon_kHDZbjc(this.size, (ComposerImpl) composer, changedFlags);
                break;
            }
            case 4: {
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                IconsKt.MoreIcon_kHDZbjc(this.size, (ComposerImpl) composer, changedFlags, 0);
                break;
            }
            case 5: {
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                IconsKt.AudioIcon_kHDZbjc(this.size, (ComposerImpl) composer, changedFlags);
                break;
            }
            case 6: {
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                IconsKt.ScissorsIcon_kHDZbjc(this.size, (ComposerImpl) composer, changedFlags, 0);
                break;
            }
            default: {
                int changedFlags = RecomposeScopeImplKt.updateChangedFlags(this.$$changed | 1);
                IconsKt.StopIcon_kHDZbjc(this.size, (ComposerImpl) composer, changedFlags, 0);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
