/*
 * Thrown by long-running steps (download, decoding, transcription) when they are asked to stop.
 */
package app.galrator.android.feeds

class StoppedException : Exception("Stopped")
