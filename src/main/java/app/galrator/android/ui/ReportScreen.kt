/*
 * Reporting a problem: a note, then Send (ScrollBarOrReport id 1), which puts the note over the lines
 * of the problem log and hands the report to the share sheet (ReportScreenSend), where the user
 * picks the app and the address it goes to.
 */
package app.galrator.android.ui

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.model.Problems
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.text_field.TextFieldMMD
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The report page: what happened, how many problems the log holds, and Send once it is read. */
@Composable
internal fun ReportScreen(nav: Nav) {
    val scope = rememberCoroutineScope()
    val note = rememberSaveable { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val lines = remember { mutableStateOf<List<String>?>(null) }
    // The log is read off the main thread; a missing log, as before any problem, reads as empty.
    LaunchedEffect(Unit) {
        lines.value = withContext(Dispatchers.IO) {
            runCatching { Problems.file.readLines().filter { it.isNotBlank() } }.getOrDefault(emptyList())
        }
    }
    val read = lines.value
    val send = ScrollBarOrReport(read != null, read ?: emptyList(), scope, sending, status, note, nav)
    Column(Modifier.fillMaxSize()) {
        Header("Report a problem", nav::back, "Back") {}
        TextFieldMMD(
            value = note.value,
            onValueChange = { note.value = it },
            modifier = Modifier.fillMaxWidth().padding(start = Space.Margin, top = 12.dp, end = Space.Margin).heightIn(min = 120.dp),
            placeholder = problemNotePlaceholder,
        )
        Note(
            when {
                read == null -> "Reading the problem log\u2026"
                read.isEmpty() -> "No problems noted. The report holds your note."
                read.size == 1 -> "The report holds your note and the 1 problem noted."
                else -> "The report holds your note and the ${read.size} problems noted."
            },
        )
        ButtonMMD(
            onClick = { send() },
            modifier = Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 8.dp),
            enabled = read != null && !sending.value,
        ) { SmallContent.sendLabel(this) }
        if (status.value.isNotEmpty()) Note(status.value)
    }
}

/**
 * Sends [report] through the share sheet, the plainest way the app has: no address is known, so
 * the user picks the app and where it goes. Once the sheet is open the page closes; if nothing can
 * take it, [status] says so. Either way [sending] ends.
 */
internal fun ReportScreenSend(
    report: String,
    nav: Nav,
    status: MutableState<String>,
    sending: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    val share = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, "Problem report")
        .putExtra(Intent.EXTRA_TEXT, report)
    // The application context starts it, so the chooser needs a task of its own.
    runCatching {
        GalratorApp.app.startActivity(Intent.createChooser(share, "Send the report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
        .onSuccess {
            status.value = ""
            nav.back()
        }
        .onFailure { status.value = "No app could send the report." }
    sending.value = false
}
