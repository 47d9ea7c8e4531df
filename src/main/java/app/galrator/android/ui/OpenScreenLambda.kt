/*
 * Opens the given screen on nav. Both kind values run the same call, so kind does not change the
 * result.
 */
package app.galrator.android.ui

import app.galrator.android.Nav
import app.galrator.android.Screen

class OpenScreenLambda(
    val kind: Int,
    val nav: Nav,
) : (Screen) -> Unit {
    override fun invoke(screen: Screen) {
        when (kind) {
            0 -> {
                nav.open(screen)
            }
            else -> {
                nav.open(screen)
            }
        }
    }
}
