/*
 * A show the library knows, followed or still held for some of its episodes, with the rules the
 * listener set for it (ShowRules) and the lessons the editor learned from their choices (Lesson).
 */
package app.galrator.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Podcast(
    val id: String,
    val feedUrl: String,
    val title: String,
    val artworkUrl: String? = null,
    val followed: Boolean = true,
    /** When the feed was last read, in epoch milliseconds. */
    val lastRefresh: Long = 0L,
    /** The feed lists the whole show as explicit. */
    val listedExplicit: Boolean = false,
    val rules: ShowRules = ShowRules(),
) {
    /**
     * Explicit episodes of this show are hidden, unless the feed itself lists the show as
     * explicit: following such a show already takes its explicit episodes.
     */
    val explicitHidden: Boolean get() = !listedExplicit
}

/**
 * How one show is handled. A null field follows the device-wide setting of the same name.
 * mode is "edit", "chapters", "transcript" or "asIs"; newEpisodes is "autoEdit" or "ignore";
 * chapterMode is "all", "off", or a chapter source such as "ai" to list only those chapters.
 */
@Serializable
data class ShowRules(
    val mode: String = "edit",
    val chapterMode: String = "all",
    val newEpisodes: String = "autoEdit",
    val feedLimit: Int? = null,
    val speed: Float? = null,
    val cleanListening: Boolean? = null,
    val prioritizeLatest: Boolean? = null,
    val scripture: Boolean = false,
    val scriptureMode: Boolean = false,
    val skipIntroSeconds: Double = 0.0,
    val skipOutroSeconds: Double = 0.0,
    /** Segment kinds skipped in playback. */
    val skipKinds: Set<String> = Kinds.all.toSet(),
    val customInstructions: String = "",
    val lessons: List<Lesson> = emptyList(),
    val disabled: Boolean = false,
    val isolated: Boolean = false,
    val injection: String = "",
    val compassModelOverride: String = "",
    val host: String = "",
    val generateFullSkipMap: Boolean = false,
) {
    fun withMode(mode: String): ShowRules = copy(mode = mode)
}

/**
 * One choice of the listener the editor learns from: kind "keptCut" (a cut, labelled, put back),
 * "skippedChapter" (a chapter switched off) or a stretch skipped by hand; text quotes what it was.
 */
@Serializable
data class Lesson(
    val kind: String,
    val label: String? = null,
    val text: String = "",
    val episodeTitle: String = "",
)
