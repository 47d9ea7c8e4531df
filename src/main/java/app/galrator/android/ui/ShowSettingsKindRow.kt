/*
 * Builds switch and choice rows for skip kinds and feed sort. Kind rows edit a show's rules
 * through the library, while sort rows write device-wide settings and then call back.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.galrator.android.GalratorApp
import app.galrator.android.model.Library
import app.galrator.android.model.Settings
import app.galrator.android.model.ShowRules

/** One auto-skip switch for [kind], followed by a divider. */
internal fun skipKindRow(
    kind: String,
    rules: ShowRules,
    library: Library,
    showId: String,
): @Composable () -> Unit = {
    SwitchRow(kindLabel(kind), checked = rules.skipKinds.contains(kind)) { on ->
        library.updateRules(showId) {
            // Switching on adds the kind to the skipKinds held by the current rules, and switching
            // off removes it; for example, turning on "ad" when only "intro" is on leaves both
            // intro and ad.
            it.copy(skipKinds = if (on) it.skipKinds + kind else it.skipKinds - kind)
        }
    }
    RowDivider()
}

/** Display name of a skip kind; anything unrecognised is the listener's own instruction. */
private fun kindLabel(k: String): String =
    when (k) {
        "selfPromotion" -> "Plugs"
        "housekeeping" -> "Housekeeping"
        "ad" -> "Sponsors"
        "themeSong" -> "Theme music"
        "intro" -> "Intros and cold opens"
        "outro" -> "Outros and credits"
        else -> "Your instructions"
    }

/** One feed-sort choice; picking it stores [sort] and calls [onPicked]. */
internal fun feedSortChoiceRow(
    title: String,
    sort: String,
    onPicked: () -> Unit,
    values: MutableState<Settings.Values>,
): @Composable () -> Unit = {
    ChoiceRow(title, values.value.feedSort == sort) {
        GalratorApp.settings.update { it.copy(feedSort = sort) }
        // onPicked runs only after the new sort is stored.
        onPicked()
    }
}
