/*
 * Wraps SnipsScreenLambda1.INSTANCE8 in a stored composable lambda usable as a content slot.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsSpeakerNameScreen {
    val lambda1: @Composable () -> Unit = { SnipsScreenLambda1.INSTANCE8() }
}
