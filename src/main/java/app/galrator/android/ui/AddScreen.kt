/*
 * Finding and following shows: a search of the podcast directory (searchFeeds), a pasted feed URL
 * followed at once (addFeed), and OPML files from and for other apps through the system file
 * pickers (SettingsPageFileLambda). SettingsPageAddLambda lays out the list: the status row
 * (AddScreenItem), then one IndexedItemContent row per search result.
 */
package app.galrator.android.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.galrator.android.Artwork
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.feeds.SearchResult
import app.galrator.android.model.LibraryData
import com.calralin.mmd.components.text.TextMMD
import com.calralin.mmd.components.text_field.TextFieldMMD
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AddScreen(nav: Nav) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    val field = remember { FocusRequester() }
    val query = rememberSaveable { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val results = remember { mutableStateOf<List<SearchResult>>(emptyList()) }
    val data = GalratorApp.lib.state.asMutableState()
    val listState = rememberLazyListState()
    // Import reads a picked file; export writes the followed shows to a file the picker creates.
    val opml = rememberLauncherForActivityResult(ActivityResultContracts.GetContent(), SettingsPageFileLambda(scope, context, 0))
    val export = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/x-opml"), SettingsPageFileLambda(scope, context, 1),
    )
    LaunchedEffect(Unit) { AddScreenFocusLambda(results, field)(this) }
    // A feed URL is followed; anything else, blank included, is searched for.
    val submit = {
        val q = query.value.trim()
        keyboard?.hide()
        scope.launch {
            if (q.startsWith("http://") || q.startsWith("https://")) addFeed(q, message)
            else searchFeeds(busy, message, q, results, listState)
        }
        Unit
    }
    Column(Modifier.fillMaxSize()) {
        Header("Add a podcast", nav::back, "Back") {}
        Row(
            Modifier.fillMaxWidth().padding(start = Space.Margin, top = 8.dp, end = Space.GutterEnd, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextFieldMMD(
                query.value,
                { query.value = it },
                Modifier.weight(1f).focusRequester(field),
                placeholder = { FixedContent.searchPlaceholder() },
                singleLine = true,
            )
            PressIcon("Search", submit) { Magnifier() }
        }
        LazyColumn(Modifier.weight(1f), listState) {
            SettingsPageAddLambda(busy, message, results, keyboard, focus, opml, nav, data, scope)(this)
            // With no results showing, the followed shows can be taken to another app.
            if (results.value.isEmpty() && !busy.value && data.value.podcasts.any { it.followed }) {
                item { ActionRow("Export for another app", saveOpml(export)) }
            }
        }
    }
}

/**
 * One search result of the add screen: artwork, title and author, then Follow, or "Following" for
 * a show already followed. A tap opens a followed show, and any other as its preview.
 */
@Composable
internal fun LazyItemScope.IndexedItemContent(
    results: List<SearchResult>,
    index: Int,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    nav: Nav,
    data: MutableState<LibraryData>,
    scope: CoroutineScope,
    message: MutableState<String?>,
) {
    val result = results[index]
    val followed = data.value.podcasts.any { it.followed && it.feedUrl == result.feedUrl }
    val open: () -> Unit = if (followed) {
        AddScreenOpenAction(nav, result, keyboard, focus, 0)
    } else {
        {
            keyboard?.hide()
            focus.clearFocus()
            nav.open(Screen.ShowPreview(result))
        }
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = Space.Row).clickable(role = Role.Button, onClick = open)
            .padding(horizontal = Space.Margin, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(result.artworkUrl, Modifier.size(Space.RowArt), 4.dp, 168)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            TextMMD(
                result.title.withExplicit(result.explicit),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                inlineContent = ExplicitMark,
                style = MaterialTheme.typography.titleMedium,
            )
            if (result.author.isNotBlank()) {
                TextMMD(result.author, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (followed) {
            TextMMD("Following", style = MaterialTheme.typography.labelMedium)
        } else {
            RoundButton("Follow", AddScreenAddAction(result, scope, message, 0)) {
                Icon(Icons.Filled.Add, contentDescription = null)
            }
        }
    }
    RowDivider()
}
