/*
 * Renders one item of a home-screen lazy list by index, drawing a show tile row, a playlist row or
 * an episode row. Every element of items must have the type that classId expects, or the cast in
 * invoke throws ClassCastException. The list calls invoke once per visible index with its
 * LazyItemScope.
 */
package app.galrator.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import app.galrator.android.Nav
import app.galrator.android.model.Episode
import app.galrator.android.model.Playlist
import app.galrator.android.model.Podcast

class HomeScreenItemContent(
    val items: List<Any?>,
    val nav: Nav,
    val listHeight: Any?,
    val classId: Int,
) {
    /**
     * Fixes classId at 1, the playlist variant, so listHeight is always an ArrayList and the cast
     * below holds.
     */
    constructor(items: List<Any?>, listHeight: ArrayList<*>, nav: Nav) : this(items, nav, listHeight, 1)

    // classId picks the list this content renders; listHeight carries that list's extra state
    // (the tile height for show rows, the playlist list, or the picking state for episode rows).
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        when (classId) {
            0 -> {
                // Only IndexedValue is checked at runtime, since the generic element type is
                // erased; the local items shadows the field.
                val (showIndex, items) = items[index] as IndexedValue<List<Podcast>>
                // With no keys, the wrapper is built once and kept while this item stays in
                // composition.
                val tileHeight = remember {
                    HomeScreenTileHeight(listHeight as MutableIntState)
                }
                ShowTileRow(items, nav, showIndex, tileHeight)
            }
            1 -> {
                val playlist = items[index] as Playlist
                val list = listHeight as ArrayList<*>
                // Keyed on all three inputs, so a new click action is built only when one of them
                // changes.
                val onClick = remember(playlist, list, nav) {
                    PlaylistClickAction(
                        playlist,
                        list,
                        nav,
                    )
                }
                val itemModifier = Modifier.fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(horizontal = Space.Margin)
                Row(
                    itemModifier,
                    Arrangement.Start, Alignment.CenterVertically
                ) {
                    // weight(1f) gives the name all leftover width, pushing the episode count to
                    // the row's end.
                    Text(
                        text = playlist.name,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        playlist.episodeIds.size.toString(),
                        modifier = Modifier,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                // Drawn after the Row, outside it, so it sits beneath the playlist row.
                Hairline()
            }
            2 -> {
                val item = items[index] as Episode
                EpisodeRow(item, nav, true, false, null, listHeight as Picking, false, false)
            }
            else -> {
                // Differs from variant 2 only in passing false as the third argument.
                val item = items[index] as Episode
                EpisodeRow(item, nav, false, false, null, listHeight as Picking, false, false)
            }
        }
    }
}
