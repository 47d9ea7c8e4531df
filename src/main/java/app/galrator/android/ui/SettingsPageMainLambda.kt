package app.galrator.android.ui

import androidx.compose.runtime.MutableState

import app.galrator.android.Nav
import app.galrator.android.model.Settings

/**
 * Fills the main settings page with six rows in a fixed order: a navigation row, a toggle row that
 * shares both states, and three navigation rows with indices 1 to 3 around the AI row. aiEnabled
 * is fixed when the object is built, so a change needs a new instance.
 */
class SettingsPageMainLambda(
    private val navigation: Nav,
    private val state: MutableState<Settings.Values>,
    private val otherState: MutableState<Boolean>,
    private val aiEnabled: Boolean
) : Function1<PagedScope, Unit> {

    override fun invoke(scope: PagedScope) {
        scope.item {
            SettingsScreenLambda(2, navigation)()
        }
        scope.item {
            SettingsEditorLambda(navigation, state, otherState, 0)()
        }
        scope.item { HomeScreenNavItem(navigation, state, 1) }
        scope.item { SkipCutsRow(aiEnabled, state) }
        scope.item { HomeScreenNavItem(navigation, state, 2) }
        scope.item { HomeScreenNavItem(navigation, state, 3) }
    }
}
