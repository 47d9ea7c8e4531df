/*
 * Draws one choice row for one of four settings pickers, chosen by classId: 0 for skip back, 1 for
 * skip forward, 2 for feed limit, and any other value for refresh hours. The row is marked
 * selected when the stored setting equals this row's value, and the picker index is passed on to
 * SettingsPickClick.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.galrator.android.model.Settings.Values

class SettingsPickLambda(
    val seconds: Int,
    val back: () -> Unit,
    val settings: MutableState<Values>,
    val classId: Int,
) {
    @Composable
    operator fun invoke() {
        // The click handler is remembered against seconds and back only, so a change to the
        // settings state redraws the row without building a new handler.
        when (classId) {
            0 -> {
                val s = "$seconds seconds"
                val z = settings.value.skipBack == seconds
                val onClick = remember(seconds, back) { SettingsPickClick(seconds, 0, back) }
                ChoiceRow(
                    label = s,
                    selected = z,
                    onClick = onClick
                )
            }
            1 -> {
                val s = "$seconds seconds"
                val z = settings.value.skipForward == seconds
                val onClick = remember(seconds, back) { SettingsPickClick(seconds, 1, back) }
                ChoiceRow(
                    label = s,
                    selected = z,
                    onClick = onClick
                )
            }
            2 -> {
                // A negative value is shown as "All", so -1 reads "All" and 50 reads "50".
                val s = if (seconds < 0) "All" else seconds.toString()
                val z = settings.value.feedLimit == seconds
                val onClick = remember(seconds, back) { SettingsPickClick(seconds, 2, back) }
                ChoiceRow(
                    label = s,
                    selected = z,
                    onClick = onClick
                )
            }
            else -> {
                // Only 1 takes the singular form: 1 reads "Every hour" and 6 reads "Every 6
                // hours".
                val s = if (seconds == 1) "Every hour" else "Every $seconds hours"
                val z = settings.value.refreshHours == seconds
                val onClick = remember(seconds, back) { SettingsPickClick(seconds, 3, back) }
                ChoiceRow(
                    label = s,
                    selected = z,
                    onClick = onClick
                )
            }
        }
    }
}
