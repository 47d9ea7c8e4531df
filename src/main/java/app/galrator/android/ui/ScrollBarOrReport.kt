/*
 * Either computes the paged column's scroll bar placement or sends a problem report, chosen by id,
 * with captures stored untyped and cast back in invoke. For id 0 it reads og and a map of start
 * and length pairs, combines them with the extra break ranges into page starts, and returns a
 * BarPlace, or null when paging cannot apply. For id 1 it prevents double sends, replaces stored
 * secrets in the user's note, builds the report text and launches ReportScreenSend.
 */
package app.galrator.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.galrator.android.Nav
import app.galrator.android.model.Problems
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Id 0 works out the paged column's bar place; id 1 is the report screen's send action,
 * which keeps its captures in the same slots.
 */
internal class ScrollBarOrReport private constructor(
    private val id: Int,
    private val og: Any?,
    private val canSeek: Boolean,
    private val turn: Any?,
    private val breaks: Any?,
    private val jumped: MutableState<*>,
    private val done: Any?,
    private val more: MutableState<*>
) : Function0<Any?> {

    constructor(
        og: ScrollState,
        canSeek: Boolean,
        turn: HashMap<Any, Pair<Int, Int>>,
        breaks: PageBreaks,
        jumped: MutableIntState,
        done: HashSet<Any>,
        more: MutableIntState
    ) : this(0, og, canSeek, turn, breaks, jumped, done, more)

    /**
     * Report constructor: lines go to og, ready to canSeek, scope to turn, sending to breaks,
     * status to jumped, nav to done and note to more. Invoke reads them back from these slots.
     */
    constructor(
        ready: Boolean,
        lines: List<String>,
        scope: CoroutineScope,
        sending: MutableState<Boolean>,
        status: MutableState<String>,
        note: MutableState<String>,
        nav: Nav
    ) : this(1, lines, ready, scope, sending, status, nav, note)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        return when (id) {
            0 -> {
                // Null is returned unless seeking is allowed, the viewport and scroll range are
                // both above zero, offsets exist and at least two page starts come out.
                var place: BarPlace? = null
                // Read so that this state is tracked.
                (jumped as MutableIntState).intValue
                val state = og as ScrollState
                val viewsize = state.viewportSize
                if (canSeek) {
                    val offsets = turn as HashMap<Any, Pair<Int, Int>>
                    // These are the item ranges followed by every extra break range; pages are
                    // laid out over them, and the below-view test scans them too.
                    val next: List<Pair<Int, Int>> =
                        offsets.values.toList() + (breaks as PageBreaks).extra.values.flatten()
                    if (viewsize > 0 && state.maxValue > 0 && offsets.isNotEmpty()) {
                        // Only offsets whose keys are in done count, and their start positions
                        // become the anchors passed to pageStarts.
                        val seen = offsets.filterKeys { (done as HashSet<Any>).contains(it) }
                        val anchors = HashSet<Int>()
                        for (pair in seen.values) {
                            anchors.add(pair.first)
                        }
                        val starts = pageStarts(next, viewsize, anchors)
                        if (starts.size > 1) {
                            // pagePlace maps the current scroll value onto the starts; its first
                            // value becomes the page end scroll and its second the page count.
                            val spot = pagePlace(starts, state.value)
                            val pageEndScroll = spot.first.toFloat()
                            val pageCount = spot.second.toFloat()
                            // Something still ends below the visible area.
                            val pastView = next.any { it.first + it.second > state.value + viewsize + 1 }
                            // The third field is true once scrolled away from the top. The fourth
                            // is true when something ends past the view, or when more is zero and
                            // scrolling can still go further. Example: with value 600 and viewport
                            // 800, an item at 1300 of length 200 ends at 1500, which is beyond
                            // 1401, so it is true.
                            place = BarPlace(
                                pageEndScroll,
                                pageCount,
                                state.value > 0,
                                pastView ||
                                    ((more as MutableIntState).intValue == 0 && state.value < state.maxValue)
                            )
                        }
                    }
                }
                place
            }
            else -> {
                val ready = canSeek
                val lines = og as List<String>
                val scope = turn as CoroutineScope
                val sending = breaks as MutableState<Boolean>
                val status = jumped as MutableState<String>
                val note = more as State<String>
                val nav = done as Nav
                // Nothing happens while a send is in progress or before ready. Setting sending to
                // true first makes repeat calls return without sending again.
                if (!sending.value && ready) {
                    sending.value = true
                    status.value = "Sending\u2026"
                    Problems.file
                    // Only secrets of at least eight characters are replaced; shorter ones are
                    // left in the text.
                    var text = note.value.trim()
                    // Keep stored secrets out of the report.
                    text = Problems.secrets(text)
                    // The report is the trimmed note, or "(No note)" if blank, then an empty line,
                    // then each captured line, joined by newlines. For example, note "hi" with
                    // lines a and b gives hi, a blank line, a, b.
                    val report = (listOf(if (text.isBlank()) "(No note)" else text, "") + lines).joinToString("\n")
                    // Sending runs in the scope, so invoke returns before it finishes.
                    scope.launch(block = ReportScreenSend(report, nav, status, sending))
                }
                // Both branches return a value to fit Function0<Any?>; this one yields Unit.
                Unit
            }
        }
    }
}
