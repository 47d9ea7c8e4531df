/*
 * Re-runs PagedColumn with the same modifier, flags and content. The changed and defaults masks
 * of the compiled form are kept but no longer passed on.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class PagedColumnRestart(
    private val modifier: Modifier,
    private val paged: Boolean,
    private val seekable: Boolean,
    private val scrollable: Boolean,
    private val content: (PagedScope.() -> Unit)?,
    private val changed: Int,
    private val defaults: Int
) {
    /**
     * p0 is cast to a non-null Composer, so a null composer throws here; p1 is not used.
     */
    @Composable
    operator fun invoke() {
        PagedColumn(
            modifier,
            paged,
            seekable,
            scrollable,
            content,
        )
    }
}
