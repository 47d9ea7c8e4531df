/*
 * Keeps the saved snips, newest first, in snips.json inside the folder it is given. all holds the
 * list; callers change it and call save, or change one snip through update, which saves.
 */
package app.galrator.android.model

import app.galrator.android.writeWhole
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SnipStore(dir: File) {
    private val file = File(dir, "snips.json")
    private val json = Json { ignoreUnknownKeys = true }

    /** A missing or unreadable file, as on a first run, gives no snips. */
    val all = MutableStateFlow(
        runCatching { json.decodeFromString(ListSerializer(Snip.serializer()), file.readText()) }.getOrDefault(emptyList())
    )

    /** Replaces the snip [id] with [change] applied to it, then saves. */
    fun update(id: String, change: (Snip) -> Snip) {
        all.update { list -> list.map { if (it.id == id) change(it) else it } }
        save()
    }

    /** The snip of [episodeId] whose range holds [at], or null. */
    fun snip(episodeId: String, at: Double): Snip? =
        all.value.firstOrNull { it.episodeId == episodeId && at >= it.start && at <= it.end }

    /** Writes the whole list, first to a file beside snips.json that then replaces it. */
    @Synchronized
    fun save() = writeWhole(file, json.encodeToString(ListSerializer(Snip.serializer()), all.value))
}
