/*
 * Wraps SnipsScreenLambda.saveNameLabel, the Save label, in a stored composable lambda usable as a
 * button's content slot.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsSpeakerNameScreen {
    val saveNameLabel: @Composable RowScope.() -> Unit = { SnipsScreenLambda.saveNameLabel(this) }
}
