/*
 * Moves segment cut points into silences between transcript lines and breaks lines into sentence
 * blocks using per-word timings. align calls edge for each boundary and keeps every end at least
 * one second after its start. sentences walks sorted lines and sorted words together with a shared
 * cursor, so each word is used for at most one line.
 */
package app.galrator.android.edit

import app.galrator.android.model.Line
import app.galrator.android.model.Segment
import app.galrator.android.model.TimedWord
import kotlin.math.abs

// Snaps segment edges to nearby transcript line boundaries.
object CutEdges {

    fun align(segments: List<Segment>, transcript: List<Line>): List<Segment> {
        return segments.map { s ->
            val start = edge(s.start, transcript, isStart = true)
            val endRaw = edge(s.end, transcript, isStart = false)
            s.copy(start = start, end = maxOf(start + 1, endRaw))
        }
    }

    /** Splits each line into sentence-length blocks timed by the matching words,
     *  when the line's word count equals the number of timed words in its band. */
    fun sentences(lines: List<Line>, transcript: List<TimedWord>?): List<Line> {
        if (transcript.isNullOrEmpty()) return lines
        val full = transcript!!.sortedBy { it.start }
        val ls = lines.sortedBy { it.start }
        val out = ArrayList<Line>()
        var j = 0
        for (idx in ls.indices) {
            val line = ls[idx]
            // A line's word window spans 0.25 s either side of it, cut off at the next line's
            // start.
            val hardEnd = minOf(line.end + 0.25, ls.getOrNull(idx + 1)?.start ?: Double.MAX_VALUE)
            var k = j
            while (k < full.size && full[k].start < line.start - 0.25) k++
            var end = k
            while (end < full.size && full[end].start < hardEnd) end++
            val band = full.subList(k, end)
            j = end
            val words = line.text.trim().split(space)
            // Word i is paired with band[i], so a line whose word count differs from its window is
            // kept whole.
            if (words.size < 2 || band.size != words.size) { out.add(line); continue }
            var wi = 0
            for (i in words.indices) {
                val isLast = i == words.size - 1
                val isSentenceEnd = isLast || sentenceEnd.containsMatchIn(words[i])
                if (isSentenceEnd) {
                    out.add(Line(band[wi].start, maxOf(band[i].end, band[wi].start + 0.01),
                        words.subList(wi, i + 1).joinToString(" ")))
                    wi = i + 1
                }
            }
        }
        return out
    }

    /**
     * Matches ., ? or ! at a word's end, optionally followed by closing quotes, parentheses or
     * brackets.
     */
    val sentenceEnd = Regex("[.?!][\"'\u201d\u2019)\\]]*$")
    val space = Regex("\\s+")

    // Picks the transcript line starting near t (or the closest within 1.5 s) and
    // places the edge in the gap before it.
    fun edge(t: Double, transcript: List<Line>, isStart: Boolean): Double {
        var idx = transcript.indexOfFirst { it.start >= t - 0.05 && it.start < t + 1.0 }
        if (idx < 0) {
            idx = transcript.indices.minByOrNull { abs(transcript[it].start - t) } ?: return t
            if (abs(transcript[idx].start - t) > 1.5) return t
        }
        val word = transcript[idx].start
        // For the first line, a start before 2 s goes to zero; otherwise the edge sits 0.25 s
        // earlier, never below zero.
        if (idx == 0) return if (isStart && word < 2.0) 0.0 else maxOf(0.0, word - 0.25)
        val prevEnd = transcript[idx - 1].end
        val gap = word - prevEnd
        if (gap <= 0.02) return word
        val pad = minOf(gap / 2, 0.25)
        // Example: the previous line ends at 10.0 and this one starts at 11.0, so gap 1.0 and pad
        // 0.25 put a start at 10.25 and an end at 10.75.
        return if (isStart && gap > 3.0) word - 0.25 else if (isStart) prevEnd + pad else word - pad
    }
}
