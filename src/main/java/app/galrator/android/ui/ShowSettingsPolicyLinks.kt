/*
 * Builds summary rows for a show's new-episode and listening settings. Where the show leaves a
 * value null, it falls back to the global Settings.Values, read from the MutableState when the
 * lambda runs.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.model.Settings
import app.galrator.android.model.ShowRules

fun settingsGroup_newEpisodes(
    rules: ShowRules,
    nav: Nav,
    id: String,
    global: MutableState<Settings.Values>,
): @Composable () -> Unit = {
    // A show's own limit wins over the global one; a negative limit means no limit.
    val count = rules.feedLimit ?: global.value.feedLimit
    val value = policyLabel(rules.newEpisodes, rules.mode) + run {
        // An ignored show gets no feed part. Otherwise a limit of -1 reads "all in My Feed" and 5
        // reads "up to 5 in My Feed".
        if (rules.newEpisodes == "ignore") "" else " \u00b7 " +
            (if (count < 0) "all in My Feed" else "up to $count in My Feed")
    }
    SettingsLink("New episodes", value) { nav.push(Screen.Keep(id)) }
}

/**
 * A null speed shows "Usual speed", and exactly 1f shows "Normal". Clean listening falls back to
 * the global setting.
 */
fun settingsGroup_listening(
    rules: ShowRules,
    nav: Nav,
    id: String,
    global: MutableState<Settings.Values>,
): @Composable () -> Unit = {
    val speed = rules.speed
        ?.let { s -> if (s == 1f) "Normal" else speedText(s) }
        ?: "Usual speed"
    val clean = if (rules.cleanListening ?: global.value.cleanListening) "Clean" else "Not clean"
    SettingsLink("Listening", "$speed \u00b7 $clean") { nav.push(Screen.Listening(id)) }
}
