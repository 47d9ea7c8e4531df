/*
 * Renders one episode row per lazy-list index, passing picking and rowArt through to EpisodeRow
 * along with fixed flags. Every element of items must be an Episode, or the cast throws
 * ClassCastException.
 */
package app.galrator.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.galrator.android.Nav
import app.galrator.android.model.Episode

class HomeScreenEpisodeContent(
    val items: List<Any?>,
    val nav: Nav,
    val picking: Picking,
    val rowArt: Boolean,
    val classId: Int,
) {
    // classId picks the episode list variant; only variant 1 passes true in the seventh slot.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (classId) {
            0 -> {
                val item = items[index] as Episode
                EpisodeRow(item, nav, true, true, null, picking, false, rowArt)
            }
            1 -> {
                val item = items[index] as Episode
                EpisodeRow(item, nav, true, true, null, picking, true, rowArt)
            }
            else -> {
                // Any classId other than 0 or 1 makes the same call as variant 0.
                val item = items[index] as Episode
                EpisodeRow(item, nav, true, true, null, picking, false, rowArt)
            }
        }
    }
}
