/*
 * Wraps a row renderer and its item as a parameterless composable, so a list can call every entry
 * the same way; only index 0 groups title and row inside a Column.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable

/** Content of one entry in a choices section; the first entry also carries the section title above its row. */
internal class ChoiceSectionContent<T>(
    private val i: Int,
    private val row: @Composable (T) -> Unit,
    private val o: T,
    private val title: String,
) {
    @Composable operator fun invoke() {
        if (i == 0) {
            Column {
                SectionTitle(title)
                row(o)
            }
        } else {
            row(o)
        }
    }
}
