/*
 * Restart callback that calls one of three move screens again with the same activity, picked by
 * kind: 0 gives MoveScreen, 1 gives MovingIn and any other value gives MovedOut.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import app.galrator.android.MainActivity

/** Recomposes [MoveScreen], [MovingIn] or [MovedOut] for [activity], chosen by [kind]. */
internal class MoveScreenLambda0(
    private val activity: MainActivity,
    private val changed: Int,
    private val kind: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer: Composer,
        ignored: Int,
    ) {
        when (this.kind) {
            0 -> {
                // Every branch ORs 1 into the stored changed flags and passes them through
                // updateChangedFlags before calling its screen with the given composer; the
                // incoming int is ignored.
                val flags = updateChangedFlags(this.changed or 1)
                MoveScreen(this@MoveScreenLambda0.activity, composer, flags)
            }

            1 -> {
                val flags = updateChangedFlags(this.changed or 1)
                MovingIn(this@MoveScreenLambda0.activity, composer, flags)
            }

            else -> {
                val flags = updateChangedFlags(this.changed or 1)
                MovedOut(this@MoveScreenLambda0.activity, composer, flags)
            }
        }
    }
}
