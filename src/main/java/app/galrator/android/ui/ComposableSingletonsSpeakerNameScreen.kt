/*
 * Wraps SnipsScreenLambda.INSTANCE_8, the Save label, in a stored composable lambda usable as a
 * button's content slot.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsSpeakerNameScreen {
    val lambda1: @Composable RowScope.() -> Unit = { SnipsScreenLambda.INSTANCE_8(this) }
}
