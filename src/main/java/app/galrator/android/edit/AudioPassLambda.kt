/*
 * Small helpers. One folds per-part progress into a single overall figure, and the others return
 * builder lambdas for the look settings pages.
 */
package app.galrator.android.edit

import androidx.compose.runtime.MutableState
import app.galrator.android.Nav
import app.galrator.android.ui.LayoutChoice
import app.galrator.android.ui.PagedScope
import app.galrator.android.ui.SettingsLookHeader
import app.galrator.android.ui.SettingsLookItems
import app.galrator.android.ui.choices

/** Records one part's progress and reports the mean progress over all parts (NaN when there are none). */
internal fun partProgress(progress: DoubleArray, index: Int, onProgress: (Double) -> Unit): (Double) -> Unit = { value ->
    synchronized(progress) {
        // Locking the shared array makes each write and the average that follows a single step, so
        // parts reporting from different threads never see a half-updated set. Example: four parts
        // with one at 0.5 report 0.125.
        progress[index] = value
        onProgress(progress.average())
    }
}

/** The look settings page: a header, then the layout choices for My Feed and New and for Shows. */
internal fun lookSettingsPage(state: MutableState<*>, nav: Nav, index: Int): PagedScope.() -> Unit = {
    item { SettingsLookHeader(state, nav, index) }
    choices("My Feed and New", listOf("art" to "List with artwork", "list" to "List")) { LayoutChoice(state, 4) }
    choices("Shows", listOf("art" to "Artwork", "list" to "List")) { LayoutChoice(state, 5) }
}

/** A settings page holding a single item built from [items]. */
internal fun lookSettingsList(items: ArrayList<*>, index: Int, state: MutableState<*>): PagedScope.() -> Unit = {
    item { SettingsLookItems(items, index, state) }
}
