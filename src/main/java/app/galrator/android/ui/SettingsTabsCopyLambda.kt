/*
 * Builds a copy of the settings with one bottom tab shown or hidden, for use as an update function
 * over Values. Tab 4 writes !hide straight into the 23rd constructor field. Every other tab changes
 * only hiddenTabs and leaves the rest of the settings untouched.
 */
package app.galrator.android.ui

import app.galrator.android.model.Settings.Values

class SettingsTabsCopyLambda(
    val tab: Int,
    val hide: Boolean,
) : (Values) -> Values {
    override fun invoke(values: Values): Values {
        if (tab == 4) {
            // Tab 4 is switched by its own flag in the settings, not through hiddenTabs
            return values.copy(
                values.component1(), values.component2(), values.component3(), values.component4(),
                values.component5(), values.component6(), values.component7(), values.component8(),
                values.component9(), values.component10(), values.component11(), values.component12(),
                values.component13(), values.component14(), values.component15(), values.component16(),
                values.component17(), values.component18(), values.component19(), values.component20(),
                values.component21(), values.component22(), !hide
            )
        }
        val hiddenTabs = values.hiddenTabs
        // The set gains or loses tab depending on hide. Adding a tab that is already present, or
        // removing one that is absent, returns an equal set, so repeated calls are harmless.
        val set = if (hide) hiddenTabs + tab else hiddenTabs - tab
        return values.copy(hiddenTabs = set)
    }
}
