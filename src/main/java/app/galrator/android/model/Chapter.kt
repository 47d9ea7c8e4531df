/*
 * One chapter mark: where it starts in seconds, its title, and where it came from ("ai" for the
 * editor's chapters, "feed" for a feed's chapters file, "id3" for the audio's own CHAP tags).
 */
package app.galrator.android.model

import kotlinx.serialization.Serializable

@Serializable
data class Chapter(val start: Double, val title: String, val source: String)
