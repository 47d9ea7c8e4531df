/*
 * Builds the extras page: two fixed rows bracket an export row, an optional time-saved row, a
 * report row and a settings navigation row. index and launcher go only to the export row, kind
 * only to the report row.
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
        scope.item { SettingsScreensSingletons.extrasTopRule() }
        scope.item { ExportShowsRow(index, launcher) }
        // The check is strict, so exactly 60.0 hides the row and 60.5 shows it.
        if (state.value.timeSaved > 60.0) {
            scope.item {
                HomeScreenStateItem(state, 3)
            }
        }
        scope.item { ExplicitOrReportLambda(kind, 1, navigation)() }
        scope.item { SettingsScreenLambda(1, navigation)() }
        scope.item { SettingsScreensSingletons.extrasBottomSpacer() }
    }
}
