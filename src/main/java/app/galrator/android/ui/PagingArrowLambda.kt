/*
 * Replays a composable call with its captured arguments. classId 0 recomposes Arrow, and any other
 * value recomposes SideSpot, both with the same three values.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable

class PagingArrowLambda(
    val arg0: Boolean,
    val arg1: () -> Any?,
    val arg2: () -> Any?,
    val arg3: Int,
    val classId: Int,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                Arrow(arg0, arg1, arg2)
            }
            else -> {
                SideSpot(arg0, arg1, arg2)
            }
        }
    }
}
