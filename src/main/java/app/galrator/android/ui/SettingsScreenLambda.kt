/*
 * Draws one entry of the settings screen, chosen by classId, in each case a search icon, a
 * settings link or a full-width button. Every entry remembers its click handler against nav, so
 * the handler is rebuilt only when nav changes. Each handler is a CommonNavLambda or
 * WelcomeScreenNavLambda built from a fixed index and nav, and the entries share no other state.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.galrator.android.Nav
import app.galrator.android.edit.SnipExport
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.button.OutlinedButtonMMD

class SettingsScreenLambda(
    val classId: Int,
    val nav: Nav,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            // Index 0 is the search button in the top bar, and it draws its icon from a shared
            // singleton.
            0 -> {
                val onClick = remember(nav) { CommonNavLambda(26, nav) }
                PressIcon(
                    description = "Search settings",
                    onClick = onClick,
                    content = SettingsScreensSingletons.searchIcon
                )
            }
            1 -> {
                val onClick = remember(nav) { CommonNavLambda(9, nav) }
                SettingsLink(
                    title = "Welcome",
                    subtitle = null,
                    onClick = onClick
                )
            }
            2 -> {
                val onClick = remember(nav) { CommonNavLambda(10, nav) }
                SettingsLink(
                    title = "Scan setup QR",
                    subtitle = "From studio.example/setup",
                    onClick = onClick
                )
            }
            3 -> {
                val onClick = remember(nav) { CommonNavLambda(17, nav) }
                SettingsLink(
                    title = "Sign in",
                    subtitle = null,
                    onClick = onClick
                )
            }
            4 -> {
                // The subtitle lists the names of the connected snip sources, each named by its
                // label and joined with ", ". For example, two sources give "A, B".
                val list = SnipExport.SNIPS_DATABASES
                var s = SnipExport.connected().joinToString(
                    separator = ", ",
                    transform = { it.label }
                )
                // An empty list joins to "", and so do labels that are all empty. Either case
                // falls back to "Not connected", so the subtitle is never left blank.
                if (s.isBlank()) {
                    s = "Not connected"
                }
                val onClick = remember(nav) { WelcomeScreenNavLambda(3, nav) }
                SettingsLink(
                    title = "Snips",
                    subtitle = s,
                    onClick = onClick
                )
            }
            // The filled button gets 16 dp of padding on the start, top and end, with no bottom
            // padding. The button below it depends on that spacing.
            5 -> {
                val onClick = remember(nav) { WelcomeScreenNavLambda(0, nav) }
                val modifier = Modifier.fillMaxWidth(1.0f)
                val f = 16.dp
                ButtonMMD(
                    onClick = onClick,
                    modifier = modifier.padding(
                        start = f,
                        top = f,
                        end = f
                    ),
                    content = WelcomeScreenSingletons.buttonContent
                )
            }
            else -> {
                // The outlined button uses only 8 dp above it, so it sits closer to the filled
                // button drawn by index 5 than that button sits to the content above.
                val onClick = remember(nav) { WelcomeScreenNavLambda(7, nav) }
                val modifier = Modifier.fillMaxWidth(1.0f)
                val f = 16.dp
                OutlinedButtonMMD(
                    onClick = onClick,
                    modifier = modifier.padding(
                        start = f,
                        top = 8.dp,
                        end = f
                    ),
                    content = WelcomeScreenSingletons.outlinedButtonContent
                )
            }
        }
    }
}
