/*
 * Connects one place snips go (SnipExport.Tool, by id). Notion and Readwise take a pasted token,
 * which Connect checks and stores (snipToolConnect through PagingDeferredAction id 4); Obsidian
 * takes a folder chosen in the system's folder picker (StateCallback id 16). A connected tool
 * shows where snips go and can be disconnected (PairAction id 17). Under them, how to
 * connect.
 */
package app.galrator.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.edit.SnipExport
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.button.OutlinedButtonMMD
import com.calralin.mmd.components.text.TextMMD
import com.calralin.mmd.components.text_field.TextFieldMMD

/** The steps that connect [tool], in order. */
private fun connectSteps(tool: SnipExport.Tool): List<String> = when (tool) {
    SnipExport.Tool.Notion -> listOf(
        "1. Go to notion.so/my-integrations and make a new integration.",
        "2. Copy its secret, paste it above and tap Connect.",
        "3. In Notion, open a page, choose \u2022\u2022\u2022 \u203a Connections and add the integration. Snips go to a database called Snips there.",
    )
    SnipExport.Tool.Readwise -> listOf(
        "1. Go to readwise.io/access_token and copy your token.",
        "2. Paste it above and tap Connect.",
    )
    SnipExport.Tool.Obsidian -> listOf(
        "Choose your vault's folder, or a folder in it. Each episode's snips go into one note there.",
    )
}

@Composable
fun SnipToolScreen(nav: Nav, id: String) {
    val tool = SnipExport.Tool.entries.first { it.id == id }
    val settings = GalratorApp.settings.values.asMutableState()
    // Keyed on the settings, so a connect or disconnect stored meanwhile shows at once.
    val connected = remember(settings.value) { SnipExport.isConnected(tool) }
    val detail = remember(settings.value) { SnipExport.detail(tool) }
    val key = rememberSaveable { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    @Suppress("UNCHECKED_CAST")
    val chosen = remember { StateCallback(message as MutableState<Any?>, 16) }
    val folder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri -> chosen(uri) }
    val connect = remember(tool) { PagingDeferredAction(scope, key, message, busy, tool, 4) }
    val disconnect = remember(tool) { PairAction(17, tool, message) }
    val buttons = Modifier.padding(horizontal = Space.Margin, vertical = 8.dp)
    SettingsPage(tool.label, nav) {
        if (connected) item { ValueRow(tool.label, detail ?: "") }
        if (tool == SnipExport.Tool.Obsidian) {
            item {
                ButtonMMD({ folder.launch(null) }, buttons) {
                    TextMMD(if (connected) "Choose another folder" else "Choose folder")
                }
            }
        } else if (!connected) {
            item {
                TextFieldMMD(
                    key.value,
                    { key.value = it },
                    Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 8.dp),
                    placeholder = { TextMMD("Paste the token") },
                    singleLine = true,
                )
            }
            item {
                // snipToolConnect clears busy once the check is over, whatever its outcome.
                ButtonMMD(
                    {
                        busy.value = true
                        connect()
                    },
                    buttons,
                    enabled = !busy.value && key.value.isNotBlank(),
                    content = snipConnectLabel,
                )
            }
        }
        message.value?.let { text -> item { snipMessageNote(text) } }
        if (connected) item { OutlinedButtonMMD({ disconnect() }, buttons, content = snipDisconnectLabel) }
        item(fill = true) { snipHowToConnectTitle() }
        items(connectSteps(tool)) { Note(it) }
    }
}
