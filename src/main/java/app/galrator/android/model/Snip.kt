/*
 * A snip: a saved moment of an episode, with its time range, the quote heard there, a title and a
 * summary, and where it has been sent. SnipStore keeps the list as JSON.
 */
package app.galrator.android.model

import app.galrator.android.edit.SnipExport
import kotlinx.serialization.Serializable

@Serializable
data class Snip(
    val id: String,
    val episodeId: String,
    val showTitle: String,
    val episodeTitle: String,
    /** Seconds into the episode. */
    val start: Double,
    val end: Double,
    /** The transcript text of the range, censored when the episode is in clean listening. */
    val quote: String,
    val title: String,
    val summary: String,
    /** Epoch millis. */
    val createdAt: Long,
    /** The tools it was sent to, once per send. */
    val sentTo: List<SnipExport.Tool> = emptyList(),
    /** The citation SnipWriter wrote for it; null until written. */
    val previewText: String? = null,
    /** The text SnipWriter wrote from the quote; null until written. */
    val editedText: String? = null,
    val tags: List<String> = emptyList(),
    val imageUrl: String? = null,
    val episodeUrl: String? = null,
)
