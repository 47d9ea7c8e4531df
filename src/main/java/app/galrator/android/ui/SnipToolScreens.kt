/*
 * Exposes composable lambdas as top-level fields that are created once and then reused. Each wraps
 * a fixed body that decides what is drawn.
 */

package app.galrator.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Wraps SnipsScreenLambda.connectLabel, whose body emits the Connect label.
 */
@JvmField
val snipConnectLabel: @Composable RowScope.() -> Unit = { SnipsScreenLambda.connectLabel(this) }

/**
 * Its body comes from FixedPiece, not SnipsScreenLambda.
 */
@JvmField
val snipHowToConnectTitle: @Composable () -> Unit = { FixedPiece.howToConnectTitle() }

@JvmField
val snipMessageNote: @Composable (String) -> Unit = { SnipsScreenLambda.messageNote(it) }

@JvmField
val snipDisconnectLabel: @Composable RowScope.() -> Unit = { SnipsScreenLambda.disconnectLabel(this) }
