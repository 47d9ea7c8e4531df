/*
 * Two LazyListScope builders: the first lays out a show's header, a steering row only when index
 * is above 0, and episode rows keyed by their own key; the second lists scripture passages.
 */
package app.galrator.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed

import app.galrator.android.Nav
import app.galrator.android.model.Scripture.Passage
import app.galrator.android.model.Podcast
import app.galrator.android.play.PlayerHub.Ui

internal fun LazyListScope.ListScopeContent(
    index: Int,
    rows: List<ShowItem>,
    podcast: Podcast,
    nav: Nav,
    picking: Picking,
) {
    item {
        ShowHeader(podcast)
    }
    if (index > 0) {
        item {
            PodcastScreenShowSteering(index, nav)
        }
    }
    items(rows, key = { it.key }) { row ->
        ShowEpisodeRow(row, nav, picking)
    }
}

internal fun LazyListScope.ScriptureListContent(
    passages: List<Passage>,
    onOpen: (Passage) -> Unit,
    onPlay: (Passage) -> Unit,
    current: Int,
    ui: Ui,
) {
    // Keys are list positions, so after a reorder each row's identity follows its position, not
    // its passage.
    itemsIndexed(passages, key = { index, _ -> index }) { index, passage ->
        ScriptureRow(index, passage, onOpen, onPlay, current, ui)
    }
}
