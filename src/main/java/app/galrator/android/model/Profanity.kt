/*
 * Finds swearing and God's name said in vain in transcripts, for Clean listening: censor stars
 * them out of a shown or saved text, tallyOf counts them for the content notice, and times gives
 * the word times the player mutes. Words are matched in a plain form: lower case, with only
 * letters, digits and the stars a transcriber puts in a word it censored itself ("f***"). God's
 * name counts only inside a phrase that takes it in vain ("oh my god", "for god's sake"), so
 * prayer and scripture are left alone.
 */
package app.galrator.android.model

object Profanity {
    /** How often a transcript swears, word by word, and takes God's name in vain. */
    data class Tally(val swearing: List<Pair<String, Int>>, val godsName: Int)

    /** Swear words in plain form; a word starred by the transcriber counts as one. */
    private val swear = Regex(
        "(mother)?fuck\\w*|(bull)?shit\\w*|bitch\\w*|bastards?|(dumb|jack|smart)ass\\w*|asshole\\w*|" +
            "dickheads?|cunts?|piss(ed|es|ing)?|(god)?damn(ed|it)?|(god)?dammit|wank\\w*|twats?|bollocks|\\w?\\*+\\w*"
    )

    /** God's name in the vain phrases below. */
    private val names = setOf("god", "gods", "goddamn", "goddamned", "goddamnit", "goddammit", "jesus", "christ", "christs", "lord")

    /** Phrases that take the name in vain, longest first so the longest match wins. */
    private val vainPhrases = listOf(
        "jesus h christ", "oh my god", "oh my lord", "for gods sake", "for christs sake", "swear to god",
        "christ almighty", "god damn", "god damned", "god damnit", "god dammit", "oh god", "good god",
        "good lord", "oh jesus", "sweet jesus", "oh christ", "goddamn", "goddamned", "goddamnit", "goddammit",
    ).map { it.split(" ") }.sortedByDescending { it.size }

    private val token = Regex("[\\p{L}\\p{N}'\u2019*]+")

    /** The plain form of a word: "God's," gives "gods". */
    private fun plain(word: String) = word.lowercase().filter { it.isLetterOrDigit() || it == '*' }

    /** The indices of the name words of each vain phrase in [words], one list per phrase. */
    private fun vain(words: List<String>): List<List<Int>> {
        val found = ArrayList<List<Int>>()
        var i = 0
        while (i < words.size) {
            val phrase = vainPhrases.firstOrNull { p -> p.indices.all { words.getOrNull(i + it) == p[it] } }
            if (phrase == null) { i++; continue }
            found += phrase.indices.map { i + it }.filter { words[it] in names }
            i += phrase.size
        }
        return found
    }

    /** The indices in [words] to mute: swear words, or with [godsName] the names said in vain. */
    private fun marked(words: List<String>, godsName: Boolean): List<Int> =
        if (godsName) vain(words).flatten() else words.indices.filter { swear.matches(words[it]) }

    /**
     * [text] with each swear word, and with [godsName] each name said in vain, reduced to its first
     * letter and stars: "what the fuck" gives "what the f***", and "shit's" gives "s***'s".
     */
    fun censor(text: String, godsName: Boolean): String {
        val found = token.findAll(text).toList()
        val words = found.map { plain(it.value) }
        val hide = (marked(words, false) + if (godsName) marked(words, true) else emptyList()).toSet()
        if (hide.isEmpty()) return text
        val out = StringBuilder(text)
        for (i in hide) {
            val r = found[i].range
            // Stars stop at an apostrophe, so an ending like "'s" stays.
            for (j in r.first + 1..r.last) if (text[j] == '\'' || text[j] == '\u2019') break else out.setCharAt(j, '*')
        }
        return out.toString()
    }

    /** The swear words of a transcript with their counts, most frequent first, and the times God's name is said in vain. */
    fun tallyOf(lines: List<Line>): Tally {
        val words = lines.flatMap { line -> token.findAll(line.text).map { plain(it.value) }.filter { it.isNotEmpty() }.toList() }
        val swearing = marked(words, false).groupingBy { words[it] }.eachCount().toList().sortedByDescending { it.second }
        return Tally(swearing, vain(words).size)
    }

    /**
     * The words in plain form, with their times, leaving out those with nothing left (a lone
     * dash); null when no word is left to match.
     */
    fun sanitizedWords(words: List<TimedWord>): List<TimedWord>? =
        words.map { TimedWord(it.start, it.end, plain(it.text)) }.filter { it.text.isNotEmpty() }.ifEmpty { null }

    /**
     * The times to mute among [words] (text, start, end): swear words, or with [godsName] the names
     * said in vain.
     */
    fun times(words: List<Triple<String, Double, Double>>, godsName: Boolean): List<Span> {
        val plainWords = sanitizedWords(words.map { TimedWord(it.second, it.third, it.first) }) ?: return emptyList()
        return marked(plainWords.map { it.text }, godsName).map { Span(plainWords[it].start, plainWords[it].end) }
    }
}
