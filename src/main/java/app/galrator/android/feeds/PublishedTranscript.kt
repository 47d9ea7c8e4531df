/*
 * Turns published transcript files into speaker-labelled lines. parse picks a reader by MIME type.
 * The JSON reader and the SubRip/WebVTT reader each build cues with a start, an end, text and an
 * optional speaker. phrases then sorts those cues and merges them into Line values whose text
 * carries a "Name: " prefix. withSpeakers works in the other direction on a finished Published,
 * moving such prefixes out into numbered speakers and turns when enough lines carry them.
 */
package app.galrator.android.feeds

import app.galrator.android.model.Line
import app.galrator.android.model.Published
import app.galrator.android.model.Speaker
import app.galrator.android.model.Turn

import kotlin.math.max

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object PublishedTranscript {

    /**
     * WebVTT and SubRip share one reader, and an unsupported type gives an empty list rather than
     * an error.
     */
    fun parse(text: String, type: String): List<Line> =
        when (rank(type)) {
            0 -> jsonCues(text)
            1 -> srtCues(text)
            2 -> srtCues(text)
            else -> emptyList()
        }

    data class Cue(val start: Double, val end: Double, val text: String, val speaker: String?)

    private fun jsonCues(text: String): List<Line> {
        /**
         * Anything other than a JSON object with a "segments" key yields no lines.
         */
        val segments = (runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject)?.get("segments") as? JsonArray
            ?: return emptyList()
        return segments.mapNotNull { element ->
            // A segment that isn't an object is dropped; a field that isn't a plain value counts as missing.
            val obj = element as? JsonObject ?: return@mapNotNull null
            // Segments without a numeric start under either key are dropped. A missing end falls
            // back to the start, and the end is never kept below the start.
            val start = ((obj["startTime"] ?: obj["start"]) as? JsonPrimitive)
                ?.content?.toDoubleOrNull()?.asTime() ?: return@mapNotNull null
            val end = ((obj["endTime"] ?: obj["end"]) as? JsonPrimitive)
                ?.content?.toDoubleOrNull()?.asTime() ?: start
            // Blank bodies are dropped, so every cue that reaches phrases has non-empty text.
            val body = ((obj["body"] ?: obj["text"]) as? JsonPrimitive)?.contentOrNull?.trim()
                ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            Cue(start, max(start, end), body, (obj["speaker"] as? JsonPrimitive)?.contentOrNull)
        }.phrases()
    }

    private fun srtCues(text: String): List<Line> {
        val blocks = ArrayList<Cue>()
        // Blocks are separated by blank lines, so a WEBVTT header block has no arrow and is
        // skipped.
        for (raw in text.replace("\r\n", "\n").split("\n\n")) {
            val lines = raw.split("\n").filter { it.isNotEmpty() }
            val clock = lines.indexOfFirst { "-->" in it }
            if (clock < 0) continue
            val arrow = lines[clock].split("-->")
            if (arrow.size != 2) continue
            val start = clock(arrow[0])
            // Only the first token after the arrow is parsed, which drops WebVTT cue settings such
            // as "align:start".
            val end = clock(arrow[1].trim().split(" ").first())
            if (start == null || end == null) continue
            val chunk = lines.drop(clock + 1).joinToString(" ")
            var speaker: String? = null
            // A WebVTT voice tag such as <v.loud Ann> names the speaker before all tags are
            // stripped.
            voice.find(chunk)?.let { voiced ->
                speaker = voiced.groupValues[1]
            }
            var plain = tag.replace(chunk, "").trim()
            if (speaker == null) {
                // A short capitalised prefix before ':' is taken as the speaker name.
                val head = plain.indexOf(':')
                // For "Ann Lee: Hi", head is 7 and the prefix has two words, so the speaker
                // becomes "Ann Lee" and the text "Hi".
                if (head in 1..30 && plain.substring(0, head).split(" ").size <= 3
                    && plain[0].isUpperCase()
                ) {
                    speaker = plain.substring(0, head)
                    plain = plain.substring(head + 1).trim()
                }
            }
            plain
                .takeIf { it.isNotEmpty() }
                ?.let { blocks.add(Cue(start, end, it, speaker)) }
        }
        return blocks.phrases()
    }

    /**
     * Captures the name inside a WebVTT voice tag, allowing a class suffix after the v.
     */
    val voice = Regex("<v(?:\\.[^ >]*)? ([^>]+)>")
    val tag = Regex("<[^>]+>")
    /**
     * Matches a label of up to 31 characters starting with a capital letter, followed by ": " at
     * the very start of the text.
     */
    val label = Regex("^([A-Z][\\w.'\\- ]{0,30}): ")

    fun List<Cue>.phrases(): ArrayList<Line> {
        val lines = ArrayList<Line>()
        var open: Cue? = null
        for (cue in sortedBy { it.start }) {
            val current = open
            // A cue joins the open run when its speaker is absent or the same, it starts less than
            // 10 after the run's first cue, and the run's text doesn't end a sentence. For
            // example, "Hello there," at 0 and "friend." at 3 merge, but a cue at 5 then starts a
            // new line.
            val sameRun = current != null
                && (cue.speaker == null || cue.speaker == current.speaker)
                && cue.start - current.start < 10
                && current.text.last() !in ".?!"
            if (sameRun && current != null) {
                // The merged cue keeps the run's first start and its speaker, so an unlabelled cue
                // inherits that speaker.
                open = Cue(current.start, max(current.end, cue.end), "${current.text} ${cue.text}", current.speaker)
            } else {
                open?.flush(lines)
                open = cue
            }
        }
        // Inside the loop only a break flushes, so the last run is flushed here.
        open?.flush(lines)
        return lines
    }

    private fun Cue.flush(into: MutableList<Line>) {
        into.add(Line(start, end, (speaker?.let { "$it: " } ?: "") + text))
    }

    /**
     * Commas become dots, and the colon parts fold in base 60, so "00:01:02,500" gives
     * (0·60+1)·60+2.5 = 62.5 before asTime. Any unparsable part returns null for the whole value.
     */
    fun clock(text: String): Double? = text.trim().replace(",", ".")
        .split(":").map { it.toDoubleOrNull()?.asTime() ?: return null }
        .fold(0.0) { total, part -> total * 60 + part }.asTime()

    /** Maps a MIME type to its format: 0 JSON, 1 WebVTT, 2 SubRip, null if unsupported. */
    fun rank(type: String): Int? = when (type.substringBefore(';').trim().lowercase()) {
        "application/json+transcript", "application/json" -> 0
        "text/vtt" -> 1
        "application/srt", "text/srt", "application/x-subrip" -> 2
        else -> null
    }

    /** Splits "Name: " labels off transcript lines into speakers and turns. */
    fun withSpeakers(published: Published): Published {
        // Transcripts that already have speakers, or that have no lines, are returned unchanged.
        if (published.speakers.isNotEmpty() || published.transcript.isEmpty()) return published
        val matches = published.transcript.map { label.find(it.text) }
        // More than a third of the lines must carry a label, so with 9 lines at least 4 must
        // match.
        if (matches.count { it != null } <= published.transcript.size / 3) return published
        val ids = LinkedHashMap<String, Int>()
        val speakers = ArrayList<Speaker>()
        val turns = ArrayList<Turn>()
        val transcript = ArrayList<Line>(published.transcript.size)
        for ((index, line) in published.transcript.withIndex()) {
            val match = matches[index]
            if (match == null) {
                transcript.add(line)
                continue
            }
            val name = match.groupValues[1].trim()
            // getOrPut inserts only after the lambda, so ids.size + 1 is the same new id in both
            // places, giving ids 1, 2, 3 in first-seen order.
            val speakerId = ids.getOrPut(name) {
                // A generic name such as "Speaker 2" or "Unknown" is stored as an empty string but
                // still gets its own id.
                speakers.add(Speaker(ids.size + 1, if (numbered.matches(name)) "" else name))
                ids.size + 1
            }
            // A turn starts only when the speaker changes, and unlabelled lines never break the
            // current turn.
            if (turns.lastOrNull()?.speaker != speakerId) {
                turns.add(Turn(line.start, speakerId))
            }
            // The label match includes the ": " separator, so the text after its range is the
            // spoken part.
            val spoken = line.text.substring(match.range.last + 1).trim()
            transcript.add(Line(line.start, line.end, spoken))
        }
        return published.copy(transcript = transcript, speakers = speakers, turns = turns)
    }

    /**
     * matches needs the whole name to fit, so a name like "Speaker 3 Smith" keeps its text.
     */
    val numbered = Regex("(?i)(speaker|spkr?|s)[ _-]?\\d+|unknown( speaker)?")
}
