/*
 * Refreshes all shows, clears the checking flag, reports the count and online state, then wakes
 * the work service.
 */
package app.galrator.android

import app.galrator.android.edit.WorkService
import app.galrator.android.ui.Feedback

class ActionsCheckForNew() {
    suspend operator fun invoke() {
            val checked = app.lib.refreshAll()
        Actions.checking.value = false
            Feedback.show(checkedText(checked, Actions.online(app)))
        WorkService.kick(app)
    }
}
