/*
 * Builds composable renderers for a show's settings rows. Each factory captures the rules, the
 * library and the show ID, and returns a lambda that draws one row per item. A row is ticked when
 * its value equals the matching field of the rules, and picking it writes back through the
 * library. The seconds row wires in the intro or outro step actions.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.galrator.android.model.Library
import app.galrator.android.model.ShowRules

/** Skip-mode choice: one row per (mode, title, detail), the show's current mode ticked. */
internal fun modeChoiceRow(
    rules: ShowRules,
    library: Library,
    showId: String,
): @Composable (Triple<String, String, String>) -> Unit = { (mode, title, detail) ->
    ChoiceRow(title, rules.mode == mode, detail) { library.setMode(showId, mode) }
}

/** Chapter choice: one row per (mode, title), the show's chapter mode ticked. */
internal fun chapterModeChoiceRow(
    rules: ShowRules,
    library: Library,
    showId: String,
): @Composable (Pair<String, String>) -> Unit = { (mode, title) ->
    ChoiceRow(title, rules.chapterMode == mode) {
        // The copy is built from the rules that updateRules passes in, so any other fields changed
        // since this row was drawn are kept.
        library.updateRules(showId) { it.copy(chapterMode = mode) }
    }
}

/** New-episodes choice: one row per (value, title, detail), the show's setting ticked. */
internal fun newEpisodesChoiceRow(
    rules: ShowRules,
    library: Library,
    showId: String,
): @Composable (Triple<String, String, String>) -> Unit = { (value, title, detail) ->
    ChoiceRow(title, rules.newEpisodes == value, detail) {
        library.updateRules(showId) { it.copy(newEpisodes = value) }
    }
}

/** Seconds skipped at the start (`true`) or the end (`false`) of each episode. */
internal fun skipSecondsRow(
    rules: ShowRules,
    library: Library,
    showId: String,
): @Composable (Boolean) -> Unit = { intro ->
    if (intro) {
        // toInt drops any fraction, so the label always shows whole seconds.
        val seconds = "${rules.skipIntroSeconds.toInt()} s"
        // The step callbacks are remembered per library and show, and they read the current value
        // inside updateRules, so they need no rebuild when the rules change.
        StepRow(
            "The first",
            seconds,
            remember(library, showId) { shorterIntro(library, showId) },
            remember(library, showId) { longerIntro(library, showId) },
        )
    } else {
        val seconds = "${rules.skipOutroSeconds.toInt()} s"
        StepRow(
            "The last",
            seconds,
            remember(library, showId) { shorterOutro(library, showId) },
            remember(library, showId) { longerOutro(library, showId) },
        )
    }
}
