/*
 * Re-runs PagedColumn with the same modifier, flags, content and defaults whenever Compose
 * restarts its group. The composer comes from the call, and the stored changed value gets its
 * lowest bit set before updateChangedFlags.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

internal class PagingLambda17(
    private val modifier: Modifier,
    private val paged: Boolean,
    private val seekable: Boolean,
    private val scrollable: Boolean,
    private val content: (RenderItems.() -> Unit)?,
    private val changed: Int,
    private val defaults: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * p0 is cast to a non-null Composer, so a null composer throws here; p1 is not used.
     */
    override fun invoke(p0: Composer?, p1: Int) {
        PagedColumn(
            modifier,
            paged,
            seekable,
            scrollable,
            content,
            p0 as Composer,
            updateChangedFlags(changed or 1),
            defaults
        )
    }
}
