/*
 * The screens of a library move between installs. MoveScreen shows MovingIn while this install
 * takes the library over from the other one, and MovedOut once this install handed it over.
 * moveResult does the copy through the other install's move provider (MoveProvider): every file
 * of its library, counted in bytes into the progress, library.json last, then it marks the other
 * install moved out.
 */
package app.galrator.android.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.galrator.android.GalratorApp
import app.galrator.android.MainActivity
import app.galrator.android.Move
import app.galrator.android.MoveProvider
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.text.TextMMD
import java.io.File
import java.io.IOException

@Composable
fun MoveScreen(activity: MainActivity) {
    if (Move.state == Move.State.MOVED_OUT) MovedOut(activity) else MovingIn(activity)
}

@Composable
fun MovingIn(activity: MainActivity) {
    val progress = remember { Move.Progress() }
    val failed = remember { mutableStateOf<String?>(null) }
    val shown = remember { mutableStateOf("Getting ready") }
    val attempt = remember { mutableIntStateOf(0) }
    LaunchedEffect(attempt.intValue) { runMove(activity, progress, failed) }
    LaunchedEffect(Unit) { showProgressText(progress, shown) }
    MovePage {
        TextMMD("Moving your library", style = MaterialTheme.typography.titleLarge)
        val error = failed.value
        if (error == null) TextMMD(shown.value)
        else {
            TextMMD(error)
            ButtonMMD(onClick = { attempt.intValue++ }) { SmallContent.retryMoveLabel(this) }
            // Declined: the next start opens the app, not the move.
            ButtonMMD(onClick = {
                File(activity.filesDir, "move-skipped").writeText("")
                Move.state = Move.State.NONE
                (activity.application as GalratorApp).start()
                activity.recreate()
            }) { SmallContent.startWithoutMoveLabel(this) }
        }
    }
}

@Composable
fun MovedOut(activity: MainActivity) {
    // The install that took the library over left its package name in the marker.
    val next = remember { runCatching { File(activity.filesDir, "moved-out").readText().trim() }.getOrDefault("") }
    val open = remember(next) { activity.packageManager.getLaunchIntentForPackage(next) }
    MovePage {
        TextMMD("Your library has moved", style = MaterialTheme.typography.titleLarge)
        TextMMD("It now lives in the new install of the app. This one no longer plays or edits anything.")
        if (open != null) ButtonMMD(onClick = { PairAction(5, activity, open)() }) { SmallContent.openNewInstallLabel(this) }
        ButtonMMD(onClick = {
            activity.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.packageName)))
        }) { SmallContent.removeOldInstallLabel(this) }
    }
}

@Composable
private fun MovePage(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color.White).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, androidx.compose.ui.Alignment.CenterVertically),
    ) { content() }
}

/** A byte count for people: "512 B", "3.4 MB". */
fun size(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.0f KB".format(bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
}

/** Copies the other install's library into this one; see the file's header. */
internal fun moveResult(activity: MainActivity, progress: Move.Progress): Result<Unit> = runCatching {
    val resolver = activity.contentResolver
    val base = Uri.parse("content://" + MoveProvider.AUTHORITY)
    val list = resolver.call(base, "list", null, null) ?: throw IOException("The other install didn't answer.")
    val names = list.getStringArrayList("names") ?: throw IOException("The other install didn't list its library.")
    val from = list.getString("files") ?: ""
    progress.total = list.getLongArray("sizes")?.sum() ?: 0L
    progress.done = 0L
    val data = activity.dataDir
    val landing = File(data, "move-in").apply { deleteRecursively(); mkdirs() }
    for (name in names) {
        val out = File(landing, name).apply { parentFile?.mkdirs() }
        val input = resolver.openInputStream(base.buildUpon().appendEncodedPath(name).build())
            ?: throw IOException("Couldn't read $name.")
        input.use { stream ->
            out.outputStream().use { sink ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = stream.read(buffer)
                    if (n < 0) break
                    sink.write(buffer, 0, n)
                    progress.done += n
                }
            }
        }
    }
    // Downloads are named by their full path in the library: point them into this install.
    File(landing, "files/library.json").takeIf { it.exists() }?.let {
        it.writeText(it.readText().replace(from, activity.filesDir.absolutePath))
    }
    for (name in names.sortedBy { it == "files/library.json" }) {
        val target = File(data, name).apply { parentFile?.mkdirs() }
        if (!File(landing, name).renameTo(target)) File(landing, name).copyTo(target, overwrite = true)
    }
    landing.deleteRecursively()
    resolver.call(base, "movedOut", activity.packageName, null)
    Unit
}
