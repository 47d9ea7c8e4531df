/*
 * The instructions the editor gets for one show, or for every show under GLOBAL_INSTRUCTIONS, in a
 * text field. Typing saves on its own a moment later (saveAfterDelay), leaving saves what is not
 * saved yet, and Save stores the text and goes back (InstructionsConfirm). write stores them.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.text.TextMMD
import com.calralin.mmd.components.text_field.TextFieldMMD

/** The key of the instructions every show gets, where a show's id names that show's own. */
const val GLOBAL_INSTRUCTIONS = "global"

/** Stores [text] as the instructions under [key]: every show's, or the show's of that id. */
internal fun write(key: String, text: String) {
    if (key == GLOBAL_INSTRUCTIONS) {
        GalratorApp.settings.update { it.copy(globalInstructions = text) }
    } else {
        GalratorApp.lib.updateRules(key) { it.copy(customInstructions = text) }
    }
}

@Composable
fun InstructionsScreen(nav: Nav, id: String) {
    val data by GalratorApp.lib.state.collectAsState()
    val global = id == GLOBAL_INSTRUCTIONS
    val podcast = data.podcasts.firstOrNull { it.id == id || it.feedUrl == id }
    if (!global && podcast == null) {
        GonePage(nav, id)
        return
    }
    // A show's rules are written under its id; the screen may have been opened on its feed URL.
    val key = podcast?.id ?: id
    val text = rememberSaveable {
        mutableStateOf(if (global) GalratorApp.settings.v.globalInstructions else podcast!!.rules.customInstructions)
    }
    val saved = remember { mutableStateOf(true) }
    // Each change restarts the wait, so the text is written once typing pauses.
    LaunchedEffect(text.value) {
        if (!saved.value) saveAfterDelay(key, text, saved)
    }
    // Leaving before the wait is over still keeps what was typed.
    DisposableEffect(key) {
        onDispose { if (!saved.value) write(key, text.value) }
    }
    Column(Modifier.fillMaxSize()) {
        Header(if (global) "Instructions for every show" else "Instructions for this show", nav::back, "Back") {}
        Note("Tell the editor in your own words what else to cut or to keep.")
        TextFieldMMD(
            text.value,
            {
                text.value = it
                saved.value = false
            },
            Modifier.fillMaxWidth().weight(1f, fill = false).heightIn(min = 160.dp)
                .padding(horizontal = Space.Margin, vertical = 8.dp),
            placeholder = { TextMMD("For example: cut the news round-up at the start.") },
        )
        ButtonMMD(
            InstructionsConfirm(0, text, nav, key),
            Modifier.padding(horizontal = Space.Margin, vertical = 8.dp),
        ) { SmallContent.saveLabel(this) }
    }
}
