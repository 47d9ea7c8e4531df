/*
 * Reads chapter marks from an MP3's ID3v2 tag: each CHAP frame gives a start time in milliseconds
 * and carries its title in an embedded TIT2 frame. Only ID3v2.3 and v2.4 have CHAP frames; audio
 * without a tag, or with an older one, has no chapters.
 */
package app.galrator.android.feeds

import app.galrator.android.model.Chapter

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream

object MP3Chapters {

    /** Chapters of a downloaded file; a file that can't be read has none. */
    fun read(file: File): List<Chapter> =
        runCatching { file.inputStream().buffered().use { tag(it, Int.MAX_VALUE) } }.getOrDefault(emptyList())

    /**
     * Chapters from the ID3v2 tag at the start of [input], reading at most [maxBytes] of it; frames
     * past that limit are not seen.
     */
    fun tag(input: InputStream, maxBytes: Int): List<Chapter> {
        val head = input.take(10)
        if (head.size < 10 || String(head, 0, 3, Charsets.ISO_8859_1) != "ID3") return emptyList()
        val version = head[3].toInt()
        if (version != 3 && version != 4) return emptyList()
        val body = input.take(minOf(syncsafe(head, 6), maxBytes - 10))
        // An extended header (flag bit 6) sits before the frames: v2.3 gives its size without the
        // four size bytes, v2.4 as a syncsafe size that includes them.
        var from = 0
        if (head[5].toInt() and 0x40 != 0 && body.size >= 4) {
            from = (if (version == 3) 4 + int(body, 0) else syncsafe(body, 0)).coerceIn(0, body.size)
        }
        val chapters = ArrayList<Chapter>()
        frames(body, from, body.size, version) { id, start, end ->
            if (id == "CHAP") chapter(body, start, end, version)?.let(chapters::add)
        }
        return chapters.sortedBy { it.start }
    }

    /** CHAP body: element id (null-terminated), start ms, end ms, two byte offsets, sub-frames. */
    private fun chapter(data: ByteArray, start: Int, end: Int, version: Int): Chapter? {
        var p = start
        while (p < end && data[p] != 0.toByte()) p++
        p++
        if (p + 16 > end) return null
        val ms = int(data, p).toLong() and 0xFFFFFFFFL
        var title = ""
        frames(data, p + 16, end, version) { id, s, e ->
            if (id == "TIT2" && title.isEmpty()) title = text(data, s, e)
        }
        return Chapter(ms / 1000.0, title, "id3")
    }

    /**
     * Calls [each] with the id and body range of every frame between [from] and [to], stopping at
     * padding or at a frame that runs past the end.
     */
    private fun frames(data: ByteArray, from: Int, to: Int, version: Int, each: (String, Int, Int) -> Unit) {
        var pos = from
        while (pos + 10 <= to && data[pos] != 0.toByte()) {
            val id = String(data, pos, 4, Charsets.ISO_8859_1)
            val size = if (version == 4) syncsafe(data, pos + 4) else int(data, pos + 4)
            val start = pos + 10
            if (size < 0 || size > to - start) return
            each(id, start, start + size)
            pos = start + size
        }
    }

    /** A text frame: one encoding byte, then the text; only the first of several values is kept. */
    private fun text(data: ByteArray, start: Int, end: Int): String {
        if (end <= start) return ""
        val charset = when (data[start].toInt()) {
            1 -> Charsets.UTF_16
            2 -> Charsets.UTF_16BE
            3 -> Charsets.UTF_8
            else -> Charsets.ISO_8859_1
        }
        return String(data, start + 1, end - start - 1, charset).substringBefore('\u0000').trim()
    }

    private fun int(data: ByteArray, at: Int): Int =
        (data[at].toInt() and 0xFF shl 24) or (data[at + 1].toInt() and 0xFF shl 16) or
            (data[at + 2].toInt() and 0xFF shl 8) or (data[at + 3].toInt() and 0xFF)

    /** Four bytes of seven bits each, as ID3 writes tag sizes (and v2.4 frame sizes). */
    private fun syncsafe(data: ByteArray, at: Int): Int =
        (data[at].toInt() and 0x7F shl 21) or (data[at + 1].toInt() and 0x7F shl 14) or
            (data[at + 2].toInt() and 0x7F shl 7) or (data[at + 3].toInt() and 0x7F)

    /** Up to [n] bytes; fewer when the stream ends first. Read in steps, so a bogus size costs nothing. */
    private fun InputStream.take(n: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(65_536)
        while (out.size() < n) {
            val r = read(buf, 0, minOf(buf.size, n - out.size()))
            if (r < 0) break
            out.write(buf, 0, r)
        }
        return out.toByteArray()
    }
}
