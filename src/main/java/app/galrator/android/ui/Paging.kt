/*
 * The paged lists the screens are built from. A screen hands its items to a PagedScope;
 * PagedColumn lays them out in a scrolling column that, when paged, turns a page at a time with
 * the arrows of its side bar, covers what belongs to the next page, and marks on the bar where the
 * page lies. Items report where they sit; PageBreaks (LocalPageBreaks) takes further break points,
 * such as the lines of a long text. PagedLazyColumn turns the pages of a LazyColumn the same way
 * for long lists.
 */
package app.galrator.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.currentCompositeKeyHash
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.galrator.android.invoke
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Takes the items of a paged list, in order. */
interface PagedScope {
    /**
     * Adds one item under [key] (its position when null). A [fill] item, such as a section
     * header, is one a page would rather start with than end with.
     */
    fun item(key: Any? = null, fill: Boolean = false, content: @Composable () -> Unit)

    /** Adds one item for each element of [list], keyed by [key] when given. */
    fun <T> items(list: List<T>, key: ((T) -> Any)? = null, content: @Composable (T) -> Unit)
}

/** The items a PagedScope was given, for a column or, through emit, for a lazy list. */
class PageItems : PagedScope {
    /** Stands for the key of an item given none. */
    private data class Slot(val index: Int)

    class Entry(val key: Any, val fill: Boolean, val content: @Composable () -> Unit)

    val entries = ArrayList<Entry>()

    /** The same items as lazy-list items, in order. */
    val emit = ArrayList<(LazyListScope) -> Unit>()

    override fun item(key: Any?, fill: Boolean, content: @Composable () -> Unit) {
        entries += Entry(key ?: Slot(entries.size), fill, content)
        emit += { scope -> scope.item(key) { content() } }
    }

    override fun <T> items(list: List<T>, key: ((T) -> Any)?, content: @Composable (T) -> Unit) {
        for (element in list) item(key?.invoke(element)) { content(element) }
    }
}

/** Break points beyond the items' own edges, reported by the items of one PagedColumn. */
class PageBreaks {
    /** Where the column's content was last laid out; items measure their breaks against it. */
    var column: LayoutCoordinates? = null

    /** Ranges (top, height) in content pixels that a page may break between, by reporting owner. */
    val extra = mutableStateMapOf<Any, List<Pair<Int, Int>>>()

    /** Reports the lines of [layout], laid out at [coordinates], as the breaks of [owner]. */
    fun place(owner: Any, layout: TextLayoutResult?, coordinates: LayoutCoordinates) {
        val column = column ?: return
        if (layout == null || !column.isAttached || !coordinates.isAttached) return
        val top = column.localPositionOf(coordinates, Offset.Zero).y
        extra[owner] = (0 until layout.lineCount).map { line ->
            val lineTop = layout.getLineTop(line)
            Pair((top + lineTop).roundToInt(), (layout.getLineBottom(line) - lineTop).roundToInt())
        }
    }

    /** Drops the breaks of [owner], as when it leaves the column. */
    fun forget(owner: Any) {
        extra.remove(owner)
    }
}

/** The page breaks of the PagedColumn around the caller. */
val LocalPageBreaks = staticCompositionLocalOf { PageBreaks() }

/** The bar shown last for each column, by composite key, so a column comes back with its bar. */
private val barMemory = HashMap<Int, Boolean>()

/**
 * Where the page after the one starting at [start] begins: at the last range cut by the bottom
 * edge, or a view further when none is; a [anchors] start that would be the last thing to begin
 * on the page moves to the next one. Null when [start] shows the end.
 */
internal fun nextStart(ranges: List<Pair<Int, Int>>, start: Int, viewsize: Int, anchors: Set<Int>): Int? {
    val end = ranges.maxOfOrNull { it.first + it.second } ?: return null
    if (viewsize <= 0 || start + viewsize >= end) return null
    val bottom = start + viewsize
    var next = ranges.filter { it.first > start && it.first < bottom && it.first + it.second > bottom }
        .maxOfOrNull { it.first } ?: bottom
    val anchor = anchors.filter { it > start && it < next }.maxOrNull()
    if (anchor != null && ranges.none { it.first > anchor && it.first < next }) next = anchor
    // The last page ends with the content, so it may show again what the one before showed.
    return minOf(next, end - viewsize).takeIf { it > start }
}

/** The starts of the pages over [ranges], from the top. */
internal fun pageStarts(ranges: List<Pair<Int, Int>>, viewsize: Int, anchors: Set<Int>): List<Int> {
    val starts = arrayListOf(0)
    while (true) starts += nextStart(ranges, starts.last(), viewsize, anchors) ?: break
    return starts
}

/** The bar place of [value] over [starts]: the fraction before its page and a page's fraction. */
internal fun pagePlace(starts: List<Int>, value: Int): Pair<Float, Float> {
    val page = starts.indexOfLast { it <= value + 1 }.coerceAtLeast(0)
    return Pair(page.toFloat() / starts.size, 1f / starts.size)
}

/** Shows or hides the bar of the column under [barKey], remembering it for when the column returns. */
internal fun barShown(barKey: Int, hasBar: MutableState<Boolean>, shown: Boolean) {
    barMemory[barKey] = shown
    hasBar.value = shown
}

/** Where the next page of a column begins, below which the view is covered; null on the last page. */
internal fun hiddenFrom(scroll: ScrollState, turn: HashMap<*, *>, breaks: PageBreaks, done: HashSet<*>): Int? {
    @Suppress("UNCHECKED_CAST")
    val offsets = turn as HashMap<Any, Pair<Int, Int>>
    if (offsets.isEmpty()) return null
    val anchors = offsets.filterKeys { it in done }.values.mapTo(HashSet()) { it.first }
    return nextStart(offsets.values.toList() + breaks.extra.values.flatten(), scroll.value, scroll.viewportSize, anchors)
}

/** Turns a column one page on, keeping the page it leaves for the way back. */
internal class PagedColumnForward(
    private val og: ScrollState,
    private val pages: ArrayDeque<*>,
    private val jumped: MutableIntState,
    private val turn: HashMap<Any, Pair<Int, Int>>,
    private val breaks: PageBreaks,
    private val done: HashSet<Any>,
    private val more: MutableIntState,
) : suspend () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke() {
        val to = hiddenFrom(og, turn, breaks, done) ?: return
        more.intValue++
        try {
            (pages as ArrayDeque<Int>).addLast(og.value)
            og.scrollTo(to)
            pagedColumnForwardEffect(og, minOf(to, og.maxValue))
        } finally {
            more.intValue--
            jumped.intValue++
        }
    }
}

/** Turns a column one page back: to the page it came from, or the page above where it is. */
internal class PagedColumnBack(
    private val og: ScrollState,
    private val pages: ArrayDeque<*>,
    private val turn: HashMap<Any, Pair<Int, Int>>,
    private val breaks: PageBreaks,
    private val jumped: MutableIntState,
) : suspend () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke() {
        val stack = pages as ArrayDeque<Int>
        // Pages kept from before a scroll above them no longer lead back.
        while (stack.isNotEmpty() && stack.last() >= og.value) stack.removeLast()
        val to = stack.removeLastOrNull()
            ?: pageStarts(turn.values.toList() + breaks.extra.values.flatten(), og.viewportSize, emptySet())
                .lastOrNull { it < og.value } ?: 0
        og.scrollTo(to)
        jumped.intValue++
    }
}

/** A page-turn arrow: solid while it can turn, hatched when it cannot, absent without pages. */
@Composable
fun Arrow(previous: Boolean, canPage: () -> Any?, onClick: () -> Any?) {
    Box(
        Modifier.size(28.dp, 44.dp).semantics(properties = PagingSemanticsDrawLambda(previous, canPage))
            .clickable(role = Role.Button, onClick = PagingPairAction(canPage, onClick, 0)),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.size(14.dp, 9.dp).drawBehind(PagingSemanticsDrawLambda(canPage, previous)))
    }
}

/**
 * The items of [content] in a column. A [paged] column turns a page at a time with the arrows of
 * a side bar that shows once it has pages, and covers the part of the view that the next page
 * starts with; a [seekable] one places its page on the bar. [scrollable] lets the finger scroll
 * it too. An unpaged column is a plain lazy list.
 */
@Composable
fun PagedColumn(
    modifier: Modifier = Modifier,
    paged: Boolean = true,
    seekable: Boolean = true,
    scrollable: Boolean = true,
    content: (PagedScope.() -> Unit)?,
) {
    val items = PageItems()
    content?.invoke(items)
    if (!paged) {
        LazyColumn(modifier, userScrollEnabled = scrollable) { items.invoke(this) }
        return
    }
    val og = rememberScrollState()
    val pages = remember { ArrayDeque<Int>() }
    val turn = remember { HashMap<Any, Pair<Int, Int>>() }
    val done = remember { HashSet<Any>() }
    val breaks = remember { PageBreaks() }
    val jumped = remember { mutableIntStateOf(0) }
    val more = remember { mutableIntStateOf(0) }
    val jobs = remember { arrayOfNulls<Job>(1) }
    val scope = rememberCoroutineScope()
    DisposableEffect(jobs) { PagingDisposeLambda(jobs, 0)(this) }
    // Items that left take their places along; fill items are the anchors of the page starts.
    SideEffect {
        val keys = items.entries.mapTo(HashSet()) { it.key }
        val anchors = items.entries.filter { it.fill }.mapTo(HashSet()) { it.key }
        if (turn.keys.retainAll(keys) or (anchors != done)) {
            done.clear()
            done.addAll(anchors)
            jumped.intValue++
        }
    }
    val place = remember(seekable) { derivedStateOf(ScrollBarOrReport(og, seekable, turn, breaks, jumped, done, more)) }
    val hidden = remember { derivedStateOf(PagingDeferredAction(jumped, og, turn, breaks, done, 0)) }
    val forward = remember { PagingOrSheetAction(og, pages, jumped, turn, breaks, done, more, jobs, scope, 0) }
    val back = remember { PagedColumnBackTurn(og, pages, turn, breaks, jumped, jobs, scope, 0) }
    val barKey = currentCompositeKeyHash
    val hasBar = remember { mutableStateOf(barMemory[barKey] ?: false) }
    LaunchedEffect(og) { pagedColumnSettledEffect(true, og, place, barKey, hasBar) }
    CompositionLocalProvider(LocalPageBreaks provides breaks) {
        Row(modifier) {
            Box(
                Modifier.weight(1f).fillMaxHeight().drawWithContent {
                    drawContent()
                    val from = (hidden.value as Int?)?.minus(og.value) ?: return@drawWithContent
                    if (from < size.height) {
                        drawRect(Color.White, Offset(0f, from.toFloat()), Size(size.width, size.height - from))
                    }
                },
            ) {
                Column(Modifier.fillMaxWidth().verticalScroll(og, enabled = scrollable).onPlaced { breaks.invoke(it) }) {
                    for (entry in items.entries) key(entry.key) {
                        Box(
                            Modifier.onPlaced { c ->
                                val range = Pair(c.positionInParent().y.roundToInt(), c.size.height)
                                if (turn.put(entry.key, range) != range) jumped.intValue++
                            },
                        ) { entry.content() }
                    }
                }
            }
            if (hasBar.value) {
                PageBar(StateReader(place, 0), back, forward)
            }
        }
    }
}

/** The side bar of a paged column: the back arrow, where the page lies, the forward arrow. */
@Composable
private fun PageBar(place: () -> Any?, back: () -> Unit, forward: () -> Unit) {
    @Suppress("UNCHECKED_CAST")
    val at = place as () -> BarPlace?
    Column(Modifier.fillMaxHeight().width(28.dp), Arrangement.Top, Alignment.CenterHorizontally) {
        Arrow(true, { at()?.canBack }, back)
        Box(Modifier.weight(1f).padding(vertical = 4.dp).width(8.dp).drawBehind { at.invoke(this) })
        Arrow(false, { at()?.more }, forward)
    }
}

/** One page start of a lazy list: the first item and how far into it. */
data class PageJob(val index: Int, val offset: Int)

/** The items, by index, that the keyed item goes with; a page starting among them starts at first. */
class NearbyRange(val first: Int, val last: Int)

/** Where the next page of a lazy list begins; null when the end is in view. */
internal fun hiddenFrom(info: LazyListLayoutInfo, nearby: Map<*, *>): PageJob? {
    val visible = info.visibleItemsInfo
    if (visible.isEmpty()) return null
    val end = info.viewportEndOffset - info.afterContentPadding
    val top = visible.first()
    val cut = visible.firstOrNull { it.offset + it.size > end }
        ?: return if (visible.last().index < info.totalItemsCount - 1) PageJob(visible.last().index + 1, 0) else null
    // An item taller than the view goes on a view further into itself.
    if (cut.index == top.index) return PageJob(top.index, -top.offset + end - info.viewportStartOffset)
    val range = nearby[cut.key] as NearbyRange?
    val index = if (range != null && range.first > top.index && range.first < cut.index) range.first else cut.index
    return PageJob(index, 0)
}

/** Starts [block] in [scope] unless a turn is still running in slot 0 of [jobs]. */
internal fun pagedLazyColumnTurn(jobs: Array<Job?>, scope: CoroutineScope, block: suspend () -> Unit) {
    val job = jobs[0]
    if (job == null || !job.isActive) jobs[0] = scope.launch { block() }
}

/** Turns a lazy list one page on, keeping the page it leaves in [done] for the way back. */
internal class PagedLazyColumnForward(
    private val callback: () -> Unit,
    private val done: ArrayDeque<PageJob>,
    private val state: LazyListState,
    private val more: MutableState<Boolean>,
    private val nb: Map<Any, NearbyRange>,
    private val jumped: MutableIntState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val next = hiddenFrom(state.layoutInfo, nb) ?: return
        done.addLast(PageJob(state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset))
        state.scrollToItem(next.index, next.offset)
        jumped.intValue++
        callback()
    }
}

/** Turns a lazy list one page back: to the page it came from, or a view up. */
internal class PagedLazyColumnBack(
    private val callback: () -> Unit,
    private val turn: ArrayDeque<PageJob>,
    private val state: LazyListState,
    private val more: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val now = PageJob(state.firstVisibleItemIndex, state.firstVisibleItemScrollOffset)
        // Pages kept from before a scroll above them no longer lead back.
        while (turn.isNotEmpty() && compareValuesBy(turn.last(), now, { it.index }, { it.offset }) >= 0) turn.removeLast()
        val to = turn.removeLastOrNull()
        if (to != null) {
            state.scrollToItem(to.index, to.offset)
        } else {
            val info = state.layoutInfo
            state.scrollBy(-(info.viewportEndOffset - info.viewportStartOffset).toFloat())
        }
        more.value = true
        callback()
    }
}

/**
 * A lazy list of [content] that, when [paged], turns a page at a time with side arrows and covers
 * the item the next page starts with. [onTurn] runs after each turn; [bottom] is kept clear below
 * the last item; a non-null [jumpTo] brings that item to the top; items keyed in [nearby] begin a
 * page with the items they go with. [scrollable] lets the finger scroll it too.
 */
@Composable
fun PagedLazyColumn(
    modifier: Modifier,
    state: LazyListState,
    onTurn: () -> Any?,
    bottom: Dp,
    jumpTo: Int?,
    paged: Boolean,
    nearby: Map<*, *>,
    scrollable: Boolean,
    content: (LazyListScope) -> Any?,
) {
    @Suppress("UNCHECKED_CAST")
    val nb = nearby as Map<Any, NearbyRange>
    val done = remember(state) { ArrayDeque<PageJob>() }
    val more = remember(state) { mutableStateOf(false) }
    val jumped = remember(state) { mutableIntStateOf(0) }
    val jobs = remember(state) { arrayOfNulls<Job>(1) }
    val scope = rememberCoroutineScope()
    val callback = { onTurn(); Unit }
    DisposableEffect(jobs) { PagingDisposeLambda(jobs, 1)(this) }
    val next = remember(state, nb) { derivedStateOf(PairAction(6, state, nb)) }
    LaunchedEffect(next) { snapshotFlow { next.value != null }.collect { more.value = it } }
    LaunchedEffect(state, jumpTo) {
        if (jumpTo != null) {
            state.scrollToItem(jumpTo)
            done.clear()
            jumped.intValue++
        }
    }
    val canBack = remember(state) { derivedStateOf { state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset > 0 } }
    val back = PagedLazyColumnBackTurn(callback, done, state, more, jobs, scope, 0)
    val forward = PagedLazyColumnForwardTurn(callback, done, state, more, nb, jumped, jobs, scope, 0)
    Row(modifier) {
        LazyColumn(
            Modifier.weight(1f).fillMaxHeight().drawWithContent {
                drawContent()
                if (!paged) return@drawWithContent
                val job = next.value as PageJob? ?: return@drawWithContent
                val cut = state.layoutInfo.visibleItemsInfo.firstOrNull { it.index == job.index && job.offset == 0 }
                    ?: return@drawWithContent
                drawRect(Color.White, Offset(0f, cut.offset.toFloat()), Size(size.width, size.height - cut.offset))
            },
            state,
            PaddingValues(bottom = bottom),
            userScrollEnabled = scrollable,
        ) { content(this) }
        if (paged) {
            Column(Modifier.fillMaxHeight().width(28.dp), Arrangement.Top, Alignment.CenterHorizontally) {
                Arrow(true, { canBack.value }, back)
                Spacer(Modifier.weight(1f))
                Arrow(false, { more.value }, forward)
            }
        }
    }
}
