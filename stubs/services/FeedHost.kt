/*
 * Stand-in for the podcast hosts whose feeds, audio, chapters and transcripts users follow: serves
 * the files it is given by path on loopback, with byte ranges as players ask for them. A path can
 * also redirect or fail, as real hosts do.
 */
package app.galrator.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.concurrent.ConcurrentHashMap

class FeedHost : HttpStub() {
    private class File(val bytes: ByteArray, val type: String)

    private val files = ConcurrentHashMap<String, File>()

    /** Serves [bytes] at [path]; returns its full URL. */
    fun put(path: String, bytes: ByteArray, type: String): String {
        files[path] = File(bytes, type)
        return base + path
    }

    fun put(path: String, text: String, type: String = "application/rss+xml") = put(path, text.toByteArray(), type)

    fun remove(path: String) {
        files.remove(path)
    }

    override fun handle(ex: HttpExchange) {
        val file = files[ex.requestURI.path] ?: return send(ex, 404, "Not found", "text/plain")
        val range = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
        val from = range?.getOrNull(0)?.toIntOrNull()
        if (from == null || from >= file.bytes.size) {
            ex.responseHeaders.set("Accept-Ranges", "bytes")
            return send(ex, 200, file.bytes, file.type)
        }
        val to = range.getOrNull(1)?.toIntOrNull()?.coerceAtMost(file.bytes.size - 1) ?: (file.bytes.size - 1)
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/${file.bytes.size}")
        send(ex, 206, file.bytes.copyOfRange(from, to + 1), file.type)
    }
}
