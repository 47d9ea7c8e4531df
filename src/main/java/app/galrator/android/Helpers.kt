/*
 * Small top-level helpers the whole app calls: the m:ss / h:mm:ss time format, whole-file writes,
 * and the rule for which episodes a show leaves behind when it is unfollowed.
 */
package app.galrator.android

import app.galrator.android.model.Episode
import java.io.File
import java.io.IOException

/** Seconds as "m:ss", or "h:mm:ss" from an hour up; a fraction is dropped. */
fun format(seconds: Double): String {
    val total = seconds.toLong().coerceAtLeast(0)
    val s = (total % 60).toString().padStart(2, '0')
    if (total < 3600) return "${total / 60}:$s"
    return "${total / 3600}:${(total % 3600 / 60).toString().padStart(2, '0')}:$s"
}

/**
 * An episode counts as kept only if it is downloaded, its state is done and it has not been
 * played.
 */
fun keptAfterUnfollow(e: Episode): Boolean = e.isDownloaded && e.state.isDone && !e.played

/** Writes [text] as the whole of [file]: into a file beside it first, then moved into place. */
fun writeWhole(file: File, text: String) {
    val part = File(file.path + ".part")
    part.writeText(text)
    if (!part.renameTo(file)) throw IOException("Couldn't write ${file.name}")
}
