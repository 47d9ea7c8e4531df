
package app.galrator.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import app.galrator.android.Nav
import com.calralin.mmd.components.text.TextMMD
import com.calralin.mmd.components.text_field.TextFieldMMD
import kotlin.jvm.internal.Ref

/** "No settings found" note shown as a lazy list item when the search has no results. */
@JvmField
val noSettingsFoundNote: @Composable LazyItemScope.() -> Unit = { SnipsScreenLambda.noSettingsFoundNote(this) }

/**
 * Searching settings: a field, then every place in SettingsIndex whose title, page and words hold
 * each word typed. A result opens its screen; the keyboard goes away once it closes.
 */
@Composable
internal fun SettingsSearchScreen(nav: Nav) {
    val query = rememberSaveable { mutableStateOf("") }
    val keyboard = LocalSoftwareKeyboardController.current!!
    val focus = LocalFocusManager.current
    val view = LocalView.current
    val field = remember { FocusRequester() }
    // Focus leaves the field when the keyboard is put away, so the cursor does not linger.
    DisposableEffect(view) {
        val listener = SettingsSearchLayoutListener(view.rootView, Ref.BooleanRef(), focus)
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose { view.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
    }
    LaunchedEffect(Unit) { field.requestFocus() }
    val words = query.value.lowercase().split(' ').filter { it.isNotBlank() }
    val results = if (words.isEmpty()) emptyList() else SettingsIndex.all.filter { e ->
        val text = "${e.title} ${e.where} ${e.words}".lowercase()
        words.all { it in text }
    }
    Column(Modifier.fillMaxSize()) {
        Header("Search settings", nav::back, "Back") {}
        TextFieldMMD(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 8.dp).focusRequester(field),
            placeholder = { TextMMD("Search settings") },
            singleLine = true,
        )
        LazyColumn(Modifier.weight(1f)) {
            if (words.isNotEmpty() && results.isEmpty()) item(content = noSettingsFoundNote)
            items(results.size) { HomeScreenListItems(results, keyboard, focus, nav)(this, it) }
        }
    }
}

/** Opens [entry]'s screen from the search, putting the keyboard away first (AddScreenOpenAction kind 1). */
internal fun openSettingsEntry(nav: Nav, entry: SettingsIndex.Entry, controller: SoftwareKeyboardController?, owner: FocusManager) {
    AddScreenOpenAction(nav, entry, controller, owner, 1)()
}
