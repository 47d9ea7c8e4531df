/*
 * Connects an export tool with the entered key inside a coroutine and writes the outcome to
 * message. A thrown error becomes its message, or a fallback text when it has none.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState
import app.galrator.android.edit.SnipExport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun snipToolConnect(
    scope: CoroutineScope,
    tool: SnipExport.Tool,
    key: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    scope.launch {
        message.value = runCatching {
            if (tool == SnipExport.Tool.Notion) {
                "Connected: " + SnipExport.connectNotion(key.value) + "."
            } else {
                SnipExport.connectReadwise(key.value)
                "Connected."
            }
        }.getOrElse { e -> e.message ?: "Couldn't connect." }
        // The key is cleared only when the tool reports as connected afterwards. busy is reset
        // either way, because runCatching absorbs failures.
        if (SnipExport.isConnected(tool)) {
            key.value = ""
            Feedback.show(tool.label + " connected.")
        }
        busy.value = false
    }
}
