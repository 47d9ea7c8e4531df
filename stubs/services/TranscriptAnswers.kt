/*
 * Stand-in plumbing shared by the OpenAI and Gemini stand-ins: a language model can't be had here,
 * so this answers the app's JSON requests by plain rules over the request's own text. The keys to
 * answer come from the request's schema (its required list) or, without one, from the JSON shape
 * the instructions spell out; each key is worked out from the transcript, numbered lines or quote
 * the input carries:
 * - segments: a run of lines naming a sponsor becomes an ad cut, from its first line to the next one;
 *   a last line that opens with thanks for listening becomes the outro; none at all when the input
 *   says "Don't cut anything"
 * - chapters (when asked for): one every CHAPTER_LINES lines, titled by that line's first words
 * - summary: the first line (or the quote's first sentence); title: the quote's main words
 * - speakers/turns: a question hands the turn to the other voice; "I'm Name" names a voice
 * - first/last: the sentence around the ▶ line; scripture and sexual: lines that name them
 */
package app.galrator.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object TranscriptAnswers {
    /** A transcript line: its mark as written ("1:05" or a line number), whether ▶ marks it, its text. */
    class Line(val mark: String, val playing: Boolean, val text: String)

    const val CHAPTER_LINES = 4

    private val LINE = Regex("""^(▶ )?\[([\d:.]+)] (.*)$""")
    private val OUTRO = Regex("""(?i)^thanks for listening""")
    private val SPONSOR = Regex("""(?i)\bsponsor|brought to you by|promo code""")
    private val SPONSOR_NAME = Regex("""(?:brought to you by|sponsored by) ([A-Z][\w-]*)""")
    private val SCRIPTURE = Regex("""\b((?:[1-3] )?[A-Z][a-z]+) (\d+:\d+)\b""")
    private val TRANSLATIONS = listOf("NKJV", "NASB", "NRSV", "CSB", "ESV", "NIV", "NLT", "KJV")
    private val NAME = Regex("""\b(?:I'm|I am|my name is|this is) ((?:[A-Z][a-z]+)(?: [A-Z][a-z]+)*)""")
    private val STOP = setOf("the", "a", "an", "and", "or", "of", "to", "in", "on", "is", "are", "was", "it", "that", "this", "for", "with", "so", "we", "i", "you")

    /** The JSON answer to [instructions] and [input], shaped by [schema] or the instructions' shape. */
    fun answer(instructions: String, input: String, schema: JsonObject?): String {
        val keys = schema?.get("required")?.jsonArray?.map { it.jsonPrimitive.content } ?: shapeKeys(instructions)
        val lines = input.lines().mapNotNull { LINE.find(it) }.map { Line(it.groupValues[2], it.groupValues[1].isNotEmpty(), it.groupValues[3].trim()) }
        val quote = input.substringAfter("What was said:\n", "").trim()
        val length = Regex("""(?m)^Length: (\S+)""").find(input)?.groupValues?.get(1) ?: lines.lastOrNull()?.mark ?: "0:00"
        fun endOf(i: Int) = lines.getOrNull(i + 1)?.mark ?: length
        val cuts = cuts(lines).takeUnless { "Don't cut anything" in input } ?: emptyList()
        return buildJsonObject {
            for (key in keys) when (key) {
                "summary" -> put("summary", if (quote.isNotEmpty()) sentence(quote) else lines.firstOrNull()?.text ?: "")
                "title" -> put("title", sentence(quote).split(Regex("\\s+")).map { it.trim(',', '.', '!', '?') }
                    .filter { it.isNotEmpty() && it.lowercase() !in STOP }.take(5).joinToString(" ") { it.replaceFirstChar(Char::uppercase) })
                "segments" -> putJsonArray("segments") {
                    for (run in cuts) addJsonObject {
                        put("start", lines[run.first].mark); put("end", endOf(run.last)); put("kind", "ad")
                        val name = run.firstNotNullOfOrNull { SPONSOR_NAME.find(lines[it].text)?.groupValues?.get(1) }
                        put("label", if (name != null) "$name sponsor" else "Sponsor read"); put("byRequest", false)
                    }
                    // A closing line that thanks for listening is the outro, unless no cuts are asked for.
                    lines.indices.lastOrNull()?.takeIf { OUTRO.containsMatchIn(lines[it].text) && "Don't cut anything" !in input }?.let { i ->
                        addJsonObject { put("start", lines[i].mark); put("end", length); put("kind", "outro"); put("label", "Outro"); put("byRequest", false) }
                    }
                }
                "chapters" -> putJsonArray("chapters") {
                    if ("Also write chapters" in input) lines.indices.filter { i -> i % CHAPTER_LINES == 0 && cuts.none { i in it } }.forEach { i ->
                        addJsonObject {
                            put("start", if (i == 0) "0:00" else lines[i].mark)
                            put("title", lines[i].text.split(" ").take(4).joinToString(" ").trimEnd(',', '.', '?', '!'))
                        }
                    }
                }
                "scripture" -> putJsonArray("scripture") {
                    if ("This is a Christian show" in input) lines.forEachIndexed { i, line ->
                        val ref = SCRIPTURE.find(line.text) ?: return@forEachIndexed
                        addJsonObject {
                            put("start", line.mark); put("end", endOf(i)); put("reference", ref.value)
                            put("translation", TRANSLATIONS.firstOrNull { Regex("\\b$it\\b").containsMatchIn(line.text) } ?: "")
                            put("text", line.text.substring(ref.range.last + 1).replace(Regex("\\b(${TRANSLATIONS.joinToString("|")})\\b"), "").trim(' ', ',', '.', ':'))
                        }
                    }
                }
                "sexual" -> putJsonArray("sexual") {
                    lines.forEachIndexed { i, line ->
                        if (Regex("(?i)\\bsex").containsMatchIn(line.text)) addJsonObject { put("start", line.mark); put("end", endOf(i)); put("label", "Sexual talk") }
                    }
                }
                "speakers", "turns" -> if (key == "speakers") speakers(lines).let { (speakers, turns) -> put("speakers", speakers); put("turns", turns) }
                "first", "last" -> if (key == "first") {
                    val at = lines.indexOfFirst { it.playing }.takeIf { it >= 0 } ?: lines.lastIndex
                    val ends = { i: Int -> lines[i].text.trimEnd().endsWith('.') || lines[i].text.trimEnd().endsWith('?') || lines[i].text.trimEnd().endsWith('!') }
                    put("first", (at downTo 1).firstOrNull { ends(it - 1) } ?: 0)
                    put("last", (at until lines.size).firstOrNull { ends(it) } ?: lines.lastIndex)
                }
            }
        }.toString()
    }

    /** Runs of consecutive lines that name a sponsor. */
    private fun cuts(lines: List<Line>): List<IntRange> {
        val runs = mutableListOf<IntRange>()
        lines.indices.filter { SPONSOR.containsMatchIn(lines[it].text) }.forEach { i ->
            if (runs.lastOrNull()?.last == i - 1) runs[runs.lastIndex] = runs.last().first..i else runs.add(i..i)
        }
        return runs
    }

    /** Voices by the rule: the line after a question is the other voice's; names from self-introductions. */
    private fun speakers(lines: List<Line>): Pair<JsonArray, JsonArray> {
        val voices = mutableMapOf<Int, String>()
        var speaker = 1
        val turns = mutableListOf(0 to 1)
        lines.forEachIndexed { i, line ->
            if (i > 0 && lines[i - 1].text.trimEnd().endsWith('?')) {
                speaker = if (speaker == 1) 2 else 1
                turns.add(i to speaker)
            }
            NAME.find(line.text)?.let { voices.putIfAbsent(speaker, it.groupValues[1]) }
        }
        if (lines.isEmpty()) turns.clear()
        val ids = turns.map { it.second }.distinct().sorted()
        return JsonArray(ids.map { id -> buildJsonObject { put("id", id); put("name", voices[id] ?: "") } }) to
            JsonArray(turns.map { (line, id) -> buildJsonObject { put("line", line); put("speaker", id) } })
    }

    /** The first sentence of [text]. */
    private fun sentence(text: String) = text.split(Regex("(?<=[.!?])\\s+")).first().trim()

    /** The top-level keys of the JSON object the instructions ask for ("...JSON object: {"a": ..., "b": [...]}"). */
    fun shapeKeys(instructions: String): List<String> {
        val shape = instructions.substringAfter("JSON object:", "")
        val keys = mutableListOf<String>()
        var depth = 0
        Regex("""[{}\[\]]|"(\w+)":""").findAll(shape).forEach {
            when (it.value) {
                "{", "[" -> depth++
                "}", "]" -> if (--depth == 0) return keys
                else -> if (depth == 1) keys.add(it.groupValues[1])
            }
        }
        return keys
    }
}
