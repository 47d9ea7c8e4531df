/*
 * Builds the extras page: two fixed rows bracket a report row, an optional time-saved row, a
 * preview row and a settings navigation row. index and launcher go only to the report row, kind
 * only to the preview row.
 */
package app.galrator.android.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import app.galrator.android.Nav
import app.galrator.android.model.Settings

// The time-saved row only shows once timeSaved is above 60.
class SettingsPageExtrasLambda(
    private val index: Int,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val state: MutableState<Settings.Values>,
    private val kind: Int,
    private val navigation: Nav
) : Function1<PagedScope, Unit> {

    override fun invoke(scope: PagedScope) {
        scope.item { ComposableSingletons.SettingsScreensKt.lambda_17() }
        scope.item { ReportScreenItem(index, launcher, 1) }
        // The check is strict, so exactly 60.0 hides the row and 60.5 shows it.
        if (state.value.timeSaved > 60.0) {
            scope.item {
                HomeScreenStateItem(state, 3)
            }
        }
        scope.item { PreviewScreenItem(kind, 1, navigation) }
        scope.item { SettingsScreenItem(1, navigation) }
        scope.item { ComposableSingletons.SettingsScreensKt.lambda_18() }
    }
}
