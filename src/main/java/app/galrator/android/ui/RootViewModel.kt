/*
 * What a screen reads from the app through viewModel(): the library and the current settings.
 */
package app.galrator.android.ui

import androidx.lifecycle.ViewModel
import app.galrator.android.GalratorApp
import app.galrator.android.model.Library
import app.galrator.android.model.Settings

class RootViewModel : ViewModel() {
    val lib: Library get() = GalratorApp.lib
    val settings: Settings.Values get() = GalratorApp.settings.v
}
