/*
 * Turns the current selection into a saved snip and then leaves the screen.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState
import app.galrator.android.Actions
import app.galrator.android.Nav
import app.galrator.android.model.Line
import app.galrator.android.model.Snip

/**
 * Range is read only when the returned handler runs, so it reflects the latest taps. The earlier
 * snip's id, if any, goes with the save.
 */
fun save(
    nav: Nav,
    episodeId: String,
    start: Double,
    end: Double,
    lines: List<Line>,
    old: Snip?,
    range: MutableState<IntRange>,
): () -> Unit = {
    val text = lines.slice(range.value).joinToString(" ") { it.text }
    Actions.saveSnip(start, end, episodeId, text, old?.id)
    nav.back()
}
