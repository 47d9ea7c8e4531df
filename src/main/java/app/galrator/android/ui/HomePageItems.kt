/*
 * Fills a LazyListScope with the items for one page, the page picked by page and fixed at
 * construction. Every list and state the pages need is captured up front, and invoke only adds
 * items to the scope it is given. Most pages follow one pattern: a key function object, the list
 * size, key and content-type wrappers over the same list, a row content object, then one
 * scope.items call. Pages 0 and 5 add an empty-state item first, page 2 adds a placeholder or
 * header, and page 4 hands off to snipRows. Page 1 and any other unlisted page fall into the items
 * branch, which lays out either a three-per-row grid or a plain list.
 */
package app.galrator.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.galrator.android.Nav
import app.galrator.android.model.Episode
import app.galrator.android.model.Library
import app.galrator.android.model.LibraryData
import app.galrator.android.model.Settings
import kotlin.jvm.internal.Ref

/**
 * Most fields serve a single page; for example, gridState and showGrid matter only in the final
 * branch.
 */
@Suppress("UNCHECKED_CAST")
class HomePageItems(
    private val page: Int,
    private val primaryFeed: List<Any?>,
    private val secondaryFeed: List<Any?>,
    private val ready: List<Any?>,
    private val editing: List<Any?>,
    private val inProgress: ArrayList<Any?>,
    private val notEdited: List<Any?>,
    private val library: Library,
    private val nav: Nav,
    private val page5Items: List<Any?>,
    private val libraryItems: List<Any?>,
    private val page2Items: List<Any?>,
    private val gridItems: List<Any?>,
    private val showGrid: Boolean,
    private val emptyState: MutableState<Any?>,
    private val settings: MutableState<Settings.Values>,
    private val picking: Picking,
    // Passed on to the episode rows as their artwork flag (feedLook "art").
    private val pickingEnabled: Boolean,
    private val snips: MutableState<Any?>,
    private val page2Lookup: Map<Any?, Any?>,
    private val gridState: MutableIntState,
) : Function1<Any?, Any?> {
    /**
     * Always returns Unit; all effects happen through items added to the scope.
     */
    override fun invoke(arg: Any?): Any? {
        val scope = arg as LazyListScope
        when (page) {
            0 -> {
                // The empty item is added only when both feeds are empty; the grouped or merged
                // items below are still emitted after it.
                if (primaryFeed.isEmpty() && secondaryFeed.isEmpty()) {
                    // HomeEmptyNote here; page 5 shows HomeRecentNote.
                    scope.item { HomeEmptyNote(emptyState as MutableState<LibraryData>) }
                }
                // One flag shared by all section calls below
                val first = Ref.BooleanRef()
                first.element = true
                // groupFeed is read at each invocation; when true, the four sections are emitted
                // in a fixed order, and each receives its own title, list and short tag string.
                if (settings.value.groupFeed) {
                    homeSection(first, scope, nav, picking,
                        pickingEnabled, "Ready", ready, "r")
                    homeSection(first, scope, nav, picking,
                        pickingEnabled, "Editing", editing, "e")
                    homeSection(first, scope, nav, picking,
                        pickingEnabled, "In progress", inProgress, "p")
                    homeSection(first, scope, nav, picking,
                        pickingEnabled, "Not edited", notEdited, "n")
                } else {
                    // Concatenation keeps the order ready, editing, inProgress, notEdited, and
                    // library.sortFeed then reorders the result by the current feedSort setting.
                    val all = ready + editing + inProgress + notEdited
                    val sorted = library.sortFeed(settings.value.feedSort, all as List<Episode>)
                    val keyOf = ContentLambda(28)
                    val size = sorted.size
                    val key = { i: Int -> keyOf(sorted[i])!! }
                    val contentType = { _: Int -> null }
                    val rowContent = HomeScreenEpisodeContent(
                        sorted, nav, picking, pickingEnabled, 0)
                    // Size, key and content type are all built from sorted, so the item count and
                    // the per-index lookups refer to the same list.
                    scope.items(size, key, contentType) { rowContent(this, it) }
                }
            }

            2 -> {
                val list = page2Items
                // An empty page 2 list gets a placeholder item and a non-empty one gets a header
                // built with page2Lookup; the items call below runs either way, with size 0 when
                // empty.
                if (list.isEmpty()) {
                    scope.item { SmallContent(20)(this) }
                } else {
                    scope.item { DownloadsHeader(list, page2Lookup) }
                }
                // Each ItemKey code selects a different key function object: 2 here, 1 on
                // page 3, and 3 or 4 in the final branch.
                val keyOf = ItemKey(2)
                val size = list.size
                val key = { i: Int -> keyOf(list[i])!! }
                val contentType = { _: Int -> null }
                val rowContent = HomeScreenListItems(
                    list, nav, page2Lookup as Map<String, Long>, picking)
                scope.items(size, key, contentType) { rowContent(this, it) }
            }

            3 -> {
                val keyOf = ItemKey(1)
                val list = libraryItems
                val size = list.size
                val key = { i: Int -> keyOf(list[i])!! }
                val contentType = { _: Int -> null }
                val rowContent = HomeScreenSwipeItems(
                    list, library, nav)
                scope.items(size, key, contentType) { rowContent(this, it) }
            }

            4 -> {
                // snips.value must hold a List, and row building is left entirely to snipRows with
                // nav.
                scope.snipRows(snips.value as List<Any?>, nav)
            }

            5 -> {
                val list = page5Items
                // Mirrors page 0's empty item, but with HomeRecentNote and checking only page5Items.
                if (list.isEmpty()) {
                    scope.item { HomeRecentNote(emptyState as MutableState<LibraryData>) }
                }
                val keyOf = ContentLambda(29)
                val size = list.size
                val key = { i: Int -> keyOf(list[i])!! }
                val contentType = { _: Int -> null }
                // This reuses page 0's row content class with a final argument of 1 instead of 0.
                val rowContent = HomeScreenEpisodeContent(
                    list, nav, picking, pickingEnabled, 1)
                scope.items(size, key, contentType) { rowContent(this, it) }
            }

            else -> {
                // Handles page 1 and every page other than 0, 2, 3, 4 and 5.
                val list = gridItems
                if (list.isEmpty()) {
                    scope.item { SmallContent(21)(this) }
                }
                if (showGrid) {
                    // Three items per row, each row with its index
                    val rows = list.chunked(3).withIndex().toList()
                    val keyOf = ItemKey(3)
                    val size = rows.size
                    val key = { i: Int -> keyOf(rows[i])!! }
                    val contentType = { _: Int -> null }
                    val rowContent = HomeScreenItemContent(
                        rows, nav, gridState, 0)
                    // Size, key and content type all come from rows, so each lazy item is one row
                    // of up to three entries, not one entry.
                    scope.items(size, key, contentType) { rowContent(this, it) }
                } else {
                    // Without the grid, each item is one lazy row, using the same row content
                    // class as page 3, with nav and library passed in the opposite order.
                    val keyOf = ItemKey(4)
                    val size = list.size
                    val key = { i: Int -> keyOf(list[i])!! }
                    val contentType = { _: Int -> null }
                    val rowContent = HomeScreenSwipeItems(
                        list, nav, library)
                    scope.items(size, key, contentType) { rowContent(this, it) }
                }
            }
        }
        return Unit
    }
}
