/*
 * The problem log: noted failures and crashes, one line each, kept in memory as recent lines and
 * appended to problems.log in the app's files. The crash handlers form a chain: stage 0 is
 * installed before the log file is known, stage 1 after it, and a crash is noted once, by the
 * first handler it reaches, before it goes on to the handler installed earlier. Stored secrets are
 * taken out of every line before it is kept.
 */
package app.galrator.android.model

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Problems {
    /** filesDir/problems.log, set by GalratorApp.onCreate. */
    lateinit var file: File

    /** Recent lines, oldest first; lock on the list to read or change it. */
    val lines = ArrayList<String>()

    /** Takes stored secrets out of a text; GalratorApp sets it to Sealed.redact. */
    var secrets: (String) -> String = { it }

    /** The crash last noted, so the next handler in the chain does not note it again. */
    @Volatile private var crash: Throwable? = null

    /** A handler that notes an uncaught crash and then hands it to [prev]. */
    fun handler(prev: Thread.UncaughtExceptionHandler?, stage: Int) = Thread.UncaughtExceptionHandler { thread, e ->
        if (crash !== e) {
            crash = e
            // A crash reaching stage 0 first came before onCreate installed stage 1.
            runCatching { note(if (stage == 0) "Crash while starting (${thread.name})" else "Crash (${thread.name})", e) }
        }
        prev?.uncaughtException(thread, e)
    }

    /**
     * Notes [error] under [what] as one line, for example
     * "2024-05-01 09:30:12 Playback: IOException: Source error (at Foo.kt:12)".
     */
    fun note(what: String, error: Throwable) {
        val at = error.stackTrace.firstOrNull()?.let { " (at ${it.fileName}:${it.lineNumber})" } ?: ""
        val text = "$what: ${error.javaClass.simpleName}: ${error.message ?: ""}".replace('\n', ' ')
        val line = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()) + " " + secrets(text) + at
        synchronized(lines) {
            lines += line
            if (lines.size > 80) lines.subList(0, lines.size - 80).clear()
            // Before onCreate sets the file, the line is kept in memory only. A log grown past
            // 64 KiB is rewritten with the recent lines.
            if (::file.isInitialized) runCatching {
                if (file.length() > 65536) file.writeText(lines.joinToString("\n", postfix = "\n"))
                else file.appendText(line + "\n")
            }
        }
    }
}
