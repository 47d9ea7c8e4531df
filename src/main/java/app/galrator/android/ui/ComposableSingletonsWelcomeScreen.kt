/*
 * Each stored composable lambda invokes one prebuilt piece from FixedPiece, or a button
 * label from SnipsScreenLambda. The same lambda object can then be handed to content slots on every
 * composition.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsWelcomeScreen {
    val lambda1: @Composable () -> Unit = { FixedPiece.INSTANCE19() }
    val lambda2: @Composable () -> Unit = { FixedPiece.INSTANCE20() }
    val lambda3: @Composable () -> Unit = { FixedPiece.INSTANCE21() }
    val lambda4: @Composable () -> Unit = { FixedPiece.INSTANCE22() }
    val lambda5: @Composable RowScope.() -> Unit = { SnipsScreenLambda.INSTANCE_9(this) }
    val lambda6: @Composable RowScope.() -> Unit = { SnipsScreenLambda.INSTANCE_10(this) }
    /**
     * INSTANCE23 has no branch of its own, so lambda7 draws the 24 dp spacer.
     */
    val lambda7: @Composable () -> Unit = { FixedPiece.INSTANCE23() }
}
