/*
 * Stateless comparators for sorting skip intervals, transcript turns, podcasts and Int pairs. Each
 * one delegates to compareValues, which treats null as smaller than any value, so pairs with a
 * null key sort first.
 */
package app.galrator.android.ui

import app.galrator.android.model.Podcast
import app.galrator.android.model.Turn
import app.galrator.android.play.Skip

/** --- Skip intervals, ordered by start time --- */
internal object CoveredComparator : Comparator<Skip> {
    override fun compare(a: Skip, b: Skip): Int = compareValues(a.start, b.start)
}

/** --- Title comparator (ignores case and a leading "the ") --- */
object PodcastComparator : Comparator<Podcast> {
    /**
     * Titles are trimmed and lowercased before the prefix is stripped, so " The Daily" and "daily"
     * compare equal.
     */
    override fun compare(a: Podcast, b: Podcast): Int =
        compareValues(a.title.trim().lowercase().removePrefix("the "),
            b.title.trim().lowercase().removePrefix("the "))
}

/** --- Transcript turns, ordered by start time --- */
internal object TurnComparator : Comparator<Turn> {
    override fun compare(a: Turn, b: Turn): Int = compareValues(a.start, b.start)
}

/** --- Pairs, ordered by their first value --- */
internal object EpisodeOrderComparator : Comparator<Pair<Int?, Int>> {
    /**
     * The second value is ignored, so pairs with equal first values compare as 0.
     */
    override fun compare(a: Pair<Int?, Int>, b: Pair<Int?, Int>): Int = compareValues(a.first, b.first)
}

/** --- Pairs, ordered by their second value --- */
internal object SecondValueComparator : Comparator<Pair<*, Int?>> {
    override fun compare(a: Pair<*, Int?>, b: Pair<*, Int?>): Int = compareValues(a.second, b.second)
}
