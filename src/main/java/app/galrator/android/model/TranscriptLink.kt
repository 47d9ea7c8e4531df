/*
 * A transcript a feed item links (podcast:transcript): its URL and MIME type.
 */
package app.galrator.android.model

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptLink(val url: String, val type: String)
