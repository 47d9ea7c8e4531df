/*
 * Exposes composable lambdas as top-level fields that are created once and then reused. Each wraps
 * a fixed body that decides what is drawn.
 */

package app.galrator.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Wraps INSTANCE_5, whose body emits the Connect label.
 */
@JvmField
val lambda_3: @Composable RowScope.() -> Unit = { SnipsScreenLambda.INSTANCE_5(this) }

/**
 * Its body comes from FixedPiece, not SnipsScreenLambda.
 */
@JvmField
val lambda_4: @Composable () -> Unit = { FixedPiece.INSTANCE18() }

@JvmField
val lambda_5: @Composable (String) -> Unit = { SnipsScreenLambda.INSTANCE_6(it) }

@JvmField
val lambda_6: @Composable RowScope.() -> Unit = { SnipsScreenLambda.INSTANCE_7(this) }
