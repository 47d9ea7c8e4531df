/*
 * One episode of a show as the library stores it: what its feed said, how far it was heard, and
 * where its edit stands (EditState). The id is made from the show id and the feed item's guid, so
 * a refresh finds the same episode again.
 */
package app.galrator.android.model

import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class Episode(
    val id: String,
    val podcastId: String,
    val guid: String,
    val title: String,
    /** Publication time in epoch milliseconds. */
    val pubDate: Long,
    val audioUrl: String,
    /** Length in seconds, when the feed or the analysis knows it. */
    val duration: Double? = null,
    val artworkUrl: String? = null,
    val chaptersUrl: String? = null,
    val transcripts: List<TranscriptLink> = emptyList(),
    val explicit: Boolean = false,
    /** The episode's own clean-listening choice; null follows the show. */
    val cleanListening: Boolean? = null,
    val played: Boolean = false,
    /** When it was marked played, in epoch milliseconds; null while unplayed. */
    val playedAt: Long? = null,
    /** Resume position in seconds. */
    val position: Double = 0.0,
    val lastPlayedAt: Long? = null,
    val archived: Boolean = false,
    val dismissed: Boolean = false,
    val preview: String? = null,
    val state: EditState = EditState(),
    val editError: String? = null,
    val editRequested: Boolean = false,
    val requestedAt: Long? = null,
    /** A failed edit waits until this time, in epoch milliseconds, before it runs again. */
    val retryAt: Long? = null,
    /** Path of the downloaded audio; null while not downloaded. */
    val localFile: String? = null,
) {
    val isDownloaded: Boolean get() = localFile != null

    /** Started and not finished. */
    val isInProgress: Boolean get() = !played && position > 0.0

    /** Seconds left from the resume position; null when the length is unknown. */
    val remaining: Double? get() = duration?.let { (it - position).coerceAtLeast(0.0) }

    companion object {
        /**
         * The same show and guid always give the same id, one that is safe as a file name.
         */
        fun makeId(podcastId: String, guid: String): String =
            UUID.nameUUIDFromBytes("$podcastId\n$guid".toByteArray()).toString()
    }
}

/**
 * Where an episode's edit stands. kind is "idle", "queued", "running", "done" or "failed"; a
 * running edit names its step and a progress from 0 to 1 (negative when unknown) and an eta in
 * seconds; a done one counts what it did.
 */
@Serializable
data class EditState(
    val kind: String = "idle",
    val step: String = "",
    val progress: Double = -1.0,
    val message: String = "",
    val eta: Double = 0.0,
    val savedSeconds: Double = 0.0,
    val cuts: Int = 0,
    val chapters: Int = 0,
) {
    val isDone: Boolean get() = kind == "done"

    /** Waiting in the queue or being worked on. */
    val isBusy: Boolean get() = kind == "queued" || kind == "running"
}
