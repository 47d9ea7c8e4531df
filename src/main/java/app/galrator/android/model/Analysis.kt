/*
 * What the edit found in one episode's downloaded audio (Analysis, stored per episode under the
 * library's analysis directory), what the publisher put in its feed (Published), and the timed
 * pieces both are made of. Times are seconds from the start of the audio.
 */
package app.galrator.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Analysis(
    val episodeId: String,
    /** The local file this was made from; the analysis holds only while the episode keeps it. */
    val fileName: String? = null,
    val duration: Double = 0.0,
    val transcript: List<Line> = emptyList(),
    /** Word times, when the transcriber gave them. */
    val wordTimings: List<TimedWord>? = null,
    val segments: List<Segment> = emptyList(),
    val summary: String = "",
    val chapters: List<Chapter> = emptyList(),
    /** Starts of the chapters the listener switched off. */
    val disabledChapterStarts: List<Double> = emptyList(),
    val scripture: Scripture = Scripture(),
    /** Which version of the scripture pass ran; 0 when none did. */
    val scriptureVersion: Int = 0,
    val speakers: List<Speaker> = emptyList(),
    val turns: List<Turn> = emptyList(),
    val speakersChecked: Boolean = false,
    /** Stretches flagged as sexual content. */
    val sexual: List<Flagged> = emptyList(),
    /** The editor looked for sexual content. */
    val contentChecked: Boolean = false,
) {
    /** The chapters listed under a show's chapter mode (see ShowRules). */
    fun chapters(mode: String): List<Chapter> = when (mode) {
        "all" -> chapters
        "off" -> emptyList()
        else -> chapters.filter { it.source == mode }
    }
}

/** A transcript line. */
@Serializable
data class Line(val start: Double, val end: Double, val text: String)

/** One transcribed word. */
@Serializable
data class TimedWord(val start: Double, val end: Double, val text: String)

@Serializable
data class Span(val start: Double, val end: Double)

/**
 * A stretch the editor would cut, of one of the Kinds. byRequest: the listener's instructions
 * asked for it. cut is the listener's own choice; null leaves it to the show's rules.
 */
@Serializable
data class Segment(
    val id: String,
    val start: Double,
    val end: Double,
    val kind: String,
    val label: String,
    val byRequest: Boolean = false,
    val cut: Boolean? = null,
) {
    val duration: Double get() = end - start

    /** Whether playback skips it under [rules]. */
    fun isSkipped(rules: ShowRules): Boolean = cut ?: (byRequest || kind in rules.skipKinds)
}

@Serializable
data class Speaker(val id: Int, val name: String)

/** From [start] on, speaker [speaker] talks. */
@Serializable
data class Turn(val start: Double, val speaker: Int)

@Serializable
data class Flagged(val start: Double, val end: Double, val label: String)

/** A Bible reading heard in the episode. */
@Serializable
data class ScriptureRef(
    val start: Double,
    val end: Double,
    val reference: String,
    val text: String,
    val translation: String,
)

/** The publisher's own chapters and transcript for an episode. */
@Serializable
data class Published(
    val chapters: List<Chapter> = emptyList(),
    val transcript: List<Line> = emptyList(),
    val speakers: List<Speaker> = emptyList(),
    val turns: List<Turn> = emptyList(),
)
