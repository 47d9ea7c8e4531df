/*
 * Stores a StringUpdate for the given key through the app-wide settings object, then leaves
 * the screen through back.
 */
package app.galrator.android.ui

import app.galrator.android.GalratorApp
import app.galrator.android.StringUpdate
import app.galrator.android.model.Settings

class SettingsPickDoneLambda(
    val back: () -> Unit,
    val key: String,
    val classId: Int,
) : () -> Unit {
    override fun invoke() {
        val app = GalratorApp.app
        // classId 0 sends 28, and every other classId sends 29; both branches call back only after
        // the update call returns.
        when (classId) {
            0 -> {
                app.settings.update { StringUpdate(key, 28)(it) as Settings.Values }
                back()
            }
            else -> {
                app.settings.update { StringUpdate(key, 29)(it) as Settings.Values }
                back()
            }
        }
    }
}
