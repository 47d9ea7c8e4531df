/*
 * Plain HTTP GETs for feeds, audio, chapters and transcripts. open follows redirects itself, so a
 * hop from https to http and a relative Location are followed too (HttpURLConnection follows
 * neither); getText reads a whole reply as text.
 */
package app.galrator.android.feeds

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

object Net {

    /**
     * Connects to [url] with [timeoutMs] for both connecting and reading, and returns the connection
     * of the first reply that is not a redirect. The caller reads and disconnects it.
     */
    fun open(timeoutMs: Int, url: String): HttpURLConnection {
        var target = URL(url)
        repeat(10) {
            val connection = target.openConnection() as HttpURLConnection
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.instanceFollowRedirects = false
            val location = connection.getHeaderField("Location")
            if (connection.responseCode !in 300..399 || location == null) return connection
            connection.disconnect()
            // Resolved against the current address, so "/feed.xml" or "../ep.mp3" work.
            target = URL(target, location)
        }
        throw IOException("Too many redirects: $url")
    }

    /** The body of [url] as text, in the charset the reply names, else UTF-8. */
    fun getText(url: String): String {
        val connection = open(30_000, url)
        try {
            val charset = connection.contentType?.substringAfter("charset=", "")?.trim(' ', '"')
                ?.let { runCatching { Charset.forName(it) }.getOrNull() } ?: Charsets.UTF_8
            return connection.inputStream.use { it.readBytes().toString(charset) }
        } finally {
            connection.disconnect()
        }
    }
}
