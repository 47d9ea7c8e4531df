/*
 * Builds composable summary rows for a show's settings screen. Each function condenses part of the
 * show's ShowRules into a value string and returns a lambda that renders a SettingsLink, which
 * pushes the matching screen for id.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.model.Kinds
import app.galrator.android.model.ShowRules

// Summary links on a show's settings screen.

internal fun settingsGroup_editStyle(rules: ShowRules, nav: Nav, id: String): @Composable () -> Unit = {
    val mode = rules.mode
    SettingsLink("Editing", modeName(mode)) { nav.push(Screen.Mode(id)) }
}

/**
 * Length is measured after trimming, so whitespace-only instructions show as "None yet".
 */
internal fun settingsGroup_instructions(rules: ShowRules, nav: Nav, id: String): @Composable () -> Unit = {
    val n = rules.customInstructions.trim().length
    val value = if (n == 0) "None yet" else "$n characters"
    SettingsLink("Instructions for this show", value) { nav.push(Screen.Instructions(id)) }
}

/**
 * Only kinds in Kinds.all are counted, so skipKinds entries outside it are ignored.
 */
internal fun settingsGroup_whatToCut(rules: ShowRules, nav: Nav, id: String): @Composable () -> Unit = {
    val cut = Kinds.all.count { it in rules.skipKinds }
    val value = "$cut of ${Kinds.all.size} kinds" +
        if (rules.customInstructions.isBlank()) "" else " \u00b7 your instructions"
    SettingsLink("What to cut", value) { nav.push(Screen.Kinds(id)) }
}
