@file:JvmName("ComposableSingletons\$SettingsSearchKt")

package app.galrator.android.ui

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

/** "No settings found" note shown as a lazy list item when the search has no results. */
@JvmField
val lambda_1: ComposableLambda =
    composableLambdaInstance(948806418, false, SnipsScreenLambda.INSTANCE_4)
