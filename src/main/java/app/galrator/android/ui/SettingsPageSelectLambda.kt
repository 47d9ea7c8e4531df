/*
 * Builds the option rows for one settings pick page. invoke adds one item per choice to the
 * PagedScope, and every row gets closeSub and the shared settings state so that picking can update
 * the settings and close the subpage. Both constructors build the same object, so callers may pass
 * the first two arguments in either order.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState

import app.galrator.android.model.Settings

// Option lists of the settings pick pages; id selects which setting is listed.
class SettingsPageSelectLambda(
    private val state: MutableState<Settings.Values>,
    private val closeSub: () -> Unit,
    private val id: Int
) : (PagedScope) -> Unit {

    constructor(closeSub: () -> Unit, state: MutableState<Settings.Values>, id: Int) : this(state, closeSub, id)

    override fun invoke(scope: PagedScope) {
        // An id outside 0 to 5 falls to the else branch, which always lists the same four snip
        // behaviour rows.
        when (id) {
            0 -> {
                // The current speed is merged into the presets so that a value off the list still
                // gets a row. distinct drops it when it equals a preset, and sorted puts the list
                // in ascending order. For example, 1.3 gives 1, 1.2, 1.3, 1.5, 1.8, 2, while 1.5
                // leaves the five presets as they are.
                val speeds =
                    (listOf(1f, 1.2f, 1.5f, 1.8f, 2f) +
                            state.value.speed).distinct().sorted()
                speeds.forEach { speed -> scope.item {
                    SettingsPickSpeedItem(speed, closeSub, state)
                } }
            }
            1 -> {
                // This is the same merge for the skip-back seconds, so a current value of 20
                // yields 10, 15, 20, 30, 45.
                val presets = (listOf(10, 15, 30, 45) + state.value.skipBack).distinct().sorted()
                presets.forEach { sec -> scope.item { SettingsPickLambda(sec, closeSub, state, 0)() } }
            }
            2 -> {
                val presets = (listOf(15, 30, 45, 60) + state.value.skipForward).distinct().sorted()
                presets.forEach { sec -> scope.item { SettingsPickLambda(sec, closeSub, state, 1)() } }
            }
            3 -> {
                // The pair's second value is passed before its first.
                feedOrders.forEach { pair -> scope.item {
                    feedSortChoiceRow(pair.second, pair.first, closeSub, state)()
                } }
            }
            4 -> {
                // This list is fixed and not merged with the current setting, so a stored value
                // outside it gets no row. -1 stays last because the list is not sorted.
                val freqs = listOf(1, 3, 5, -1)
                freqs.forEach { n -> scope
                    .item { SettingsPickLambda(n, closeSub, state, 2)() } }
            }
            5 -> {
                val pres = listOf(1, 2, 6, 12)
                pres.forEach { n -> scope
                    .item { SettingsPickLambda(n, closeSub, state, 3)() } }
            }
            else -> listOf("edit", "chapters", "transcript", "asIs").forEach { behavior ->
                scope.item { SnipRowItem(behavior, closeSub, state) }
            }
        }
    }
}
