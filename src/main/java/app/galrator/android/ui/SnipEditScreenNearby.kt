/*
 * Computes the lines and a suggested selection range, which the editor computes off the main
 * thread.
 */
package app.galrator.android.ui

import app.galrator.android.model.Analysis
import app.galrator.android.model.Line
import app.galrator.android.model.Snip

// The episode's lines with a suggested selection from the snip point to the end of the earlier snip, if any.
fun around(at: Double, old: Snip?, analysis: Analysis?): Pair<List<Line>, IntRange> {
    val lines = analysis?.transcript.orEmpty()
    if (lines.isEmpty()) return lines to IntRange.EMPTY
    val from = lines.indexOfFirst { it.end > at }.coerceAtLeast(0)
    val until = old?.end ?: at
    // Example: with lines ending at 5, 9 and 14, at = 6 and old.end = 12, the suggestion is 1..2.
    // A -1 result is raised to from.
    val to = lines.indexOfFirst { it.end >= until }.coerceAtLeast(from)
    return lines to from..to
}
