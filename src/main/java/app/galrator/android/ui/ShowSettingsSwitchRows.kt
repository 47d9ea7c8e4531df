/*
 * Draws the two scripture switches for a show, each followed by a divider, with the checked state
 * read from the rules.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.galrator.android.model.Library
import app.galrator.android.model.ShowRules

/**
 * The toggle handler is remembered per library and show ID, so recomposition keeps the same
 * callback until the show changes.
 */
internal fun scriptureRow(
    rules: ShowRules,
    library: Library,
    showId: String,
): @Composable () -> Unit = {
    SwitchRow(
        "Christian podcast",
        "Bible readings replace the artwork",
        rules.scripture,
        onCheckedChange = remember(library, showId) { scriptureToggle(library, showId) },
    )
    RowDivider()
}

internal fun scriptureModeRow(
    rules: ShowRules,
    library: Library,
    showId: String,
): @Composable () -> Unit = {
    SwitchRow(
        "Scripture mode",
        "The player becomes a Bible page while it's read",
        rules.scriptureMode,
        onCheckedChange = remember(library, showId) { scriptureModeToggle(library, showId) },
    )
    RowDivider()
}
