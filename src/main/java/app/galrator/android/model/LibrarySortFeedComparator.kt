/*
 * A single comparator whose ordering is picked by an integer id. Each branch casts both arguments
 * to the type that id expects, so sorting the wrong element type with an id throws
 * ClassCastException.
 */
package app.galrator.android.model

import kotlin.comparisons.compareValues

/**
 * Comparators for the library's sorts (episodes, timed words, count entries and lines),
 * selected by [classId].
 */
class LibrarySortFeedComparator(private val classId: Int) : Comparator<Any> {
    override fun compare(o1: Any, o2: Any): Int {
        @Suppress("UNCHECKED_CAST")
        return when (classId) {
            // Id 0 sorts episodes oldest first by pubDate; ids 1, 3–7, 9 and 10 swap the arguments
            // to sort newest first.
            0 -> compareValues((o1 as Episode).pubDate, (o2 as Episode).pubDate)
            1 -> compareValues((o2 as Episode).pubDate, (o1 as Episode).pubDate)
            // Most recently played comes first; a null lastPlayedAt counts as 0, so never-played
            // episodes end up last.
            2 -> compareValues((o2 as Episode).lastPlayedAt ?: 0L, (o1 as Episode).lastPlayedAt ?: 0L)
            3 -> compareValues((o2 as Episode).pubDate, (o1 as Episode).pubDate)
            4 -> compareValues((o2 as Episode).pubDate, (o1 as Episode).pubDate)
            5 -> compareValues((o2 as Episode).pubDate, (o1 as Episode).pubDate)
            6 -> compareValues((o2 as Episode).pubDate, (o1 as Episode).pubDate)
            7 -> compareValues((o2 as Episode).pubDate, (o1 as Episode).pubDate)
            // Least remaining time comes first; a null becomes Double.MAX_VALUE, giving 30.0, then
            // 120.0, then null.
            8 -> compareValues((o1 as Episode).remaining ?: Double.MAX_VALUE, (o2 as Episode).remaining ?: Double.MAX_VALUE)
            9 -> compareValues((o2 as Episode).pubDate, (o1 as Episode).pubDate)
            10 -> compareValues((o2 as Episode).pubDate, (o1 as Episode).pubDate)
            11 -> compareValues((o1 as TimedWord).start, (o2 as TimedWord).start)
            // Map entries sort by descending Int value, for example 5, 3, 1; any id other than
            // 0–12 orders Line values by start.
            12 -> compareValues((o2 as Map.Entry<*, Int>).value, (o1 as Map.Entry<*, Int>).value)
            else -> compareValues((o1 as Line).start, (o2 as Line).start)
        }
    }
}
