/*
 * Lays out one settings page: a toggle row that always appears, then a group of extra rows only
 * while enabledState is true. The device maker and extras decide which group is used. enabledState
 * is read while the items are built, so what shows depends on its value at that time.
 */
package app.galrator.android.ui

import android.content.Context
import android.os.Build

import androidx.compose.runtime.MutableState
import com.calralin.mmd.backgroundPlayButton

// The toggle row, followed by further rows only while it is on; which rows
// depends on whether the device maker is Calralin.
class SettingsPageCalralinLambda(
    private val extras: Boolean,
    private val enabledState: MutableState<Boolean>,
    private val context: Context
) : (PagedScope) -> Unit {
    override fun invoke(scope: PagedScope) {
        scope.item {
            HomeScreenStateItem(enabledState, 4)
        }
        if (enabledState.value) {
            // The maker check ignores case. Any other maker gets just one fixed row.
            if (!Build.MANUFACTURER.equals("Calralin", ignoreCase = true)) {
                scope.item { SettingsScreensSingletons.batteryUnrestrictedStep() }
            } else if (!extras) {
                scope.item { SettingsScreensSingletons.calralinOptimizeStep1() }
                scope.item { SettingsScreensSingletons.calralinOptimizeStep2() }
                scope.item { SettingsScreensSingletons.calralinOptimizeStep3() }
            } else {
                scope.item { SettingsScreensSingletons.calralinRetryStep1() }
                scope.item { SettingsScreensSingletons.calralinRetryStep2() }
                scope.item { SettingsScreensSingletons.calralinRetryStep3() }
            }
            // The battery-settings button comes last in every branch, but only while the toggle is on.
            scope.item {
                backgroundPlayButton(context) { SnipsScreenLambda.batterySettingsLabel(this) }()
            }
        }
    }
}
