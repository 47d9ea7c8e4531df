/*
 * Writes a published snapshot as JSON to a file the caller chooses.
 */
package app.galrator.android.model

import app.galrator.android.writeWhole
import java.io.File

/**
 * Persists a [Published] snapshot to [out]. A snapshot that fails to encode is not written.
 */
fun Library.savePublished(published: Published, out: File) {
    // Encoding exceptions become null, so the function returns before writeWhole is called.
    val text = runCatching { Library.json.encodeToString(Published.serializer(), published) }.getOrNull() ?: return
    writeWhole(out, text)
}
