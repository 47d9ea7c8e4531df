/*
 * Compares timeline rows of the model types so lists of them can be sorted, with the row type
 * fixed at construction by kind. Each branch casts both arguments to its type, so any other type
 * throws ClassCastException. compareValues ranks null below any value, which puts null keys first
 * in ascending branches and last in the two descending ones.
 */
package app.galrator.android.edit

import app.galrator.android.model.Chapter
import app.galrator.android.model.Episode
import app.galrator.android.model.Flagged
import app.galrator.android.model.Line
import app.galrator.android.model.ScriptureRef
import app.galrator.android.model.Segment
import app.galrator.android.model.Snip
import app.galrator.android.model.Span
import app.galrator.android.model.TimedWord
import app.galrator.android.model.Turn
import kotlin.comparisons.compareValues

/**
 * Orders rows by start time; [kind] selects the row type. Kind 13 orders triples by their
 * second value and the last kind orders episodes by publication date, both descending.
 */
class AudioPassSortComparator(private val kind: Int) : Comparator<Any?> {
    /**
     * Several kinds share an ordering: 0, 7 and 9 compare Line, 5, 10 and 11 Span, and 6 and 8
     * TimedWord. Any kind outside 0–14, negatives included, falls to the Episode branch, whose
     * swapped arguments sort newest first.
     */
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        0 -> compareValues((a as Line).start, (b as Line).start)
        1 -> compareValues((a as Chapter).start, (b as Chapter).start)
        2 -> compareValues((a as ScriptureRef).start, (b as ScriptureRef).start)
        3 -> compareValues((a as Flagged).start, (b as Flagged).start)
        4 -> compareValues((a as Turn).start, (b as Turn).start)
        5 -> compareValues((a as Span).start, (b as Span).start)
        6 -> compareValues((a as TimedWord).start, (b as TimedWord).start)
        7 -> compareValues((a as Line).start, (b as Line).start)
        8 -> compareValues((a as TimedWord).start, (b as TimedWord).start)
        9 -> compareValues((a as Line).start, (b as Line).start)
        10 -> compareValues((a as Span).start, (b as Span).start)
        11 -> compareValues((a as Span).start, (b as Span).start)
        12 -> compareValues((a as Segment).start, (b as Segment).start)
        // The arguments are swapped for descending order. second must be Comparable or null, and
        // two values of different Comparable types fail inside compareTo.
        13 -> compareValues((b as Triple<*, *, *>).second as Comparable<*>?, (a as Triple<*, *, *>).second as Comparable<*>?)
        14 -> compareValues((a as Snip).start, (b as Snip).start)
        else -> compareValues((b as Episode).pubDate, (a as Episode).pubDate)
    }
}
