/*
 * Navigates away from the add screen. The kind value decides how the untyped item is read: kind 0
 * treats it as a SearchResult and opens its show by feed URL, and any other kind treats it as a
 * SettingsIndex.Entry and opens that entry's screen.
 */
package app.galrator.android.ui

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.feeds.SearchResult

class AddScreenOpenAction(
    private val nav: Nav,
    private val item: Any,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        // The item must match the kind, or the cast throws.
        when (kind) {
            0 -> {
                // Put the keyboard away before leaving the screen.
                keyboard?.hide()
                focus.clearFocus()
                nav.open(Screen.Show((item as SearchResult).feedUrl))
            }
            else -> {
                keyboard?.hide()
                focus.clearFocus()
                nav.open((item as SettingsIndex.Entry).screen)
            }
        }
    }
}
