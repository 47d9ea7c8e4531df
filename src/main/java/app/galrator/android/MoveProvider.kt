/*
 * Hands this install's library to the install that takes it over (app.galrator.permission.MOVE,
 * signature only): `list` names every file of the library (files/, the settings and the key that
 * opens their sealed secrets) with its size, openFile serves one of them, and `movedOut` marks
 * this install as handed over, with the package name of the new one.
 */
package app.galrator.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

open class MoveProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "app.galrator.android.move"
    }

    private val data: File get() = context!!.dataDir

    private fun library(): List<File> {
        val ctx = context!!
        val files = ctx.filesDir.walkTopDown().filter { it.isFile && it.name != "moved-out" && !it.name.endsWith(".part") }
        return (files + File(ctx.dataDir, "shared_prefs/settings.xml") + File(ctx.noBackupFilesDir, "sealed.key"))
            .filter { it.isFile }.toList()
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "list" -> Bundle().apply {
            val files = library()
            putStringArrayList("names", ArrayList(files.map { it.relativeTo(data).path }))
            putLongArray("sizes", files.map { it.length() }.toLongArray())
            putString("files", context!!.filesDir.absolutePath)
        }
        "movedOut" -> {
            File(context!!.filesDir, "moved-out").writeText(arg ?: "")
            Move.state = Move.State.MOVED_OUT
            Bundle()
        }
        else -> null
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(data, uri.encodedPath!!.removePrefix("/")).canonicalFile
        if (!file.path.startsWith(data.canonicalPath + File.separator) || file !in library().map { it.canonicalFile }) {
            throw FileNotFoundException(uri.toString())
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
