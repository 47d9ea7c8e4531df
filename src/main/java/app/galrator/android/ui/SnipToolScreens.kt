/*
 * Exposes composable lambdas as top-level fields that are created once and then reused. Each wraps
 * a fixed Function3 body that decides what is drawn.
 */
@file:JvmName("ComposableSingletons\$SnipToolScreensKt")

package app.galrator.android.ui

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Wraps INSTANCE_5, whose body emits the Connect label.
 */
@JvmField
val lambda_3: ComposableLambda =
    composableLambdaInstance(1433890773, false, SnipsScreenLambda.INSTANCE_5)

/**
 * Its body comes from SnipsScreenLambda2, not SnipsScreenLambda.
 */
@JvmField
val lambda_4: ComposableLambda =
    composableLambdaInstance(-1776689402, false, SnipsScreenLambda2.INSTANCE_18)

@JvmField
val lambda_5: ComposableLambda =
    composableLambdaInstance(551653800, false, SnipsScreenLambda.INSTANCE_6)

@JvmField
val lambda_6: ComposableLambda =
    composableLambdaInstance(1000725975, false, SnipsScreenLambda.INSTANCE_7)
