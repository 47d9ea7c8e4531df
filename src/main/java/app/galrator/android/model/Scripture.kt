/*
 * The Bible readings found in an episode, and the passages the screens list: neighbouring
 * readings of one reference joined into a single passage.
 */
package app.galrator.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Scripture(val refs: List<ScriptureRef> = emptyList()) {

    /** One reading as listed: its time span, reference, words and translation. */
    data class Passage(
        val start: Double,
        val end: Double,
        val reference: String,
        val text: String,
        val translation: String,
    )

    /**
     * The readings in time order, with each run of neighbouring readings of the same reference
     * joined: their span, and their texts joined with spaces.
     */
    fun passages(): List<Passage> {
        val out = ArrayList<Passage>()
        for (ref in refs.sortedBy { it.start }) {
            val last = out.lastOrNull()
            if (last != null && last.reference == ref.reference) {
                out[out.lastIndex] = last.copy(
                    end = maxOf(last.end, ref.end),
                    text = listOf(last.text, ref.text).filter { it.isNotBlank() }.joinToString(" "),
                )
            } else {
                out += Passage(ref.start, ref.end, ref.reference, ref.text, ref.translation)
            }
        }
        return out
    }
}
