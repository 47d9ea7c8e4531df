/*
 * Reads an episode's analysis from disk, returning null if the file is missing, unparseable or
 * recorded for another local file; otherwise it is cached.
 */
package app.galrator.android.model

import java.io.File
import java.util.concurrent.Callable

internal class LibraryLoader(
    private val library: Library,
    private val epId: String,
) : Callable<Any?> {
    override fun call(): Any? {
        val file = File(library.analysisDir, "$epId.json")
            if (!file.exists()) return null
            val a = runCatching {
                Library.json.decodeFromString(Analysis.serializer(), file.readText())
            }.getOrNull() ?: return null
            if (a.fileName != library.episode(epId)?.localFile) return null
            // getOrPut returns any entry cached first by another caller, so all callers share one
            // instance.
            return synchronized(library.analysisCache) {
                library.analysisCache.getOrPut(epId) { a }
            }
    }
}
