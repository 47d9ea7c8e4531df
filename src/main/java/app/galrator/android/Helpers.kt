/*
 * Small top-level helpers the whole app calls: the m:ss / h:mm:ss time format and whole-file
 * writes.
 */
package app.galrator.android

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
 * Writes [text] as the whole of [file]: into a file beside it first, then moved into place. Each
 * write has its own such file, so two writes of the same file at once don't take each other's.
 */
fun writeWhole(file: File, text: String) {
    val part = File.createTempFile(file.name, ".part", file.parentFile)
    part.writeText(text)
    if (!part.renameTo(file)) throw IOException("Couldn't write ${file.name}")
}
