/*
 * Restart callback that calls one of three move screens again with the same activity, picked by
 * kind: 0 gives MoveScreen, 1 gives MovingIn and any other value gives MovedOut.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable

import app.galrator.android.MainActivity

/** Recomposes [MoveScreen], [MovingIn] or [MovedOut] for [activity], chosen by [kind]. */
internal class MoveScreenRestart(
    private val activity: MainActivity,
    private val changed: Int,
    private val kind: Int,
) {
    @Composable
    operator fun invoke() {
        when (this.kind) {
            0 -> {
                MoveScreen(this@MoveScreenRestart.activity)
            }

            1 -> {
                MovingIn(this@MoveScreenRestart.activity)
            }

            else -> {
                MovedOut(this@MoveScreenRestart.activity)
            }
        }
    }
}
