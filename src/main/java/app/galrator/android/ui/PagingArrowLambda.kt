/*
 * Replays a composable call with its captured arguments. classId 0 recomposes Arrow, and any other
 * value recomposes SideSpot, both with the same three values.
 */
package app.galrator.android.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer

class PagingArrowLambda(
    val arg0: Boolean,
    val arg1: () -> Any?,
    val arg2: () -> Any?,
    val arg3: Int,
    val classId: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
                // ORing 1 into the stored flags forces the replayed call to recompose rather than
                // be skipped.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(arg3 or 1)
                PagingKt.Arrow(arg0, arg1, arg2, composer, updateChangedFlags)
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(arg3 or 1)
                TranscriptPaneKt.SideSpot(arg0, arg1, arg2, composer, updateChangedFlags)
            }
        }
    }
}
