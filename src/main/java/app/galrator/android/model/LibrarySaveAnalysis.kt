/*
 * Writes one episode's analysis as JSON under the library's analysis directory, running inside a
 * child coroutine scope.
 */
package app.galrator.android.model

import app.galrator.android.writeWhole
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Persists an [Analysis] at `<analysisDir>/<episodeId>.json`. When [quick] is set the write waits
 * 500ms first. An analysis that fails to encode is not written, and the write is skipped once the
 * scope is no longer active; writes are serialized on `analysisWriteLock`.
 */
suspend fun Library.saveAnalysis(quick: Boolean, analysis: Analysis) {
    coroutineScope {
        if (quick) delay(500)
        val out = File(analysisDir, "${analysis.episodeId}.json")
        // runCatching turns any encoding exception into null, so the elvis returns before any file
        // is touched.
        val text = runCatching { Library.json.encodeToString(Analysis.serializer(), analysis) }.getOrNull()
            ?: return@coroutineScope
        // isActive is checked after the lock is taken, so a coroutine cancelled while waiting for
        // it skips the write.
        synchronized(analysisWriteLock) { if (isActive) writeWhole(out, text) }
    }
}
