/*
 * Draws the switch for skipping marked sections, followed by a divider.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.galrator.android.GalratorApp
import app.galrator.android.model.Settings

@Composable
internal fun SkipCutsRow(ready: Boolean, settings: MutableState<Settings.Values>) {
    SwitchRow(
        "Skip cuts",
        "Skips marked sections",
        settings.value.autoSkip,
        ready,
    ) {
        // Toggling stores a copy of the settings with the new autoSkip value; the switch shows
        // settings.value.autoSkip.
        GalratorApp.app.settings.update { v -> v.copy(autoSkip = it) }
    }
    RowDivider()
}
