/*
 * One stretch of an episode that playback jumps over: an AI cut the show's rules skip, the show's
 * intro or outro seconds, a chapter switched off, or flagged sexual content.
 */
package app.galrator.android.play

/** A skipped stretch from [start] to [end] seconds; [id] is the segment's id for an AI cut. */
data class Skip(val id: String, val start: Double, val end: Double, val kind: String?)
