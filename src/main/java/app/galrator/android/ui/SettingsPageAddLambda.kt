/*
 * Builds the add-podcast list. The first item is a status header bound to the busy, message and
 * results states and to the file launcher. Then there is one item per search result in
 * resultsState, and each gets navigation, the library data state and the coroutine scope. The
 * keyboard controller may be null and is passed on unchanged.
 */
package app.galrator.android.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import app.galrator.android.Nav
import app.galrator.android.feeds.SearchResult
import app.galrator.android.model.LibraryData

import kotlinx.coroutines.CoroutineScope

class SettingsPageAddLambda(
    private val nameState: MutableState<Boolean>,
    private val urlState: MutableState<String?>,
    private val resultsState: MutableState<List<SearchResult>>,
    private val keyboard: SoftwareKeyboardController?,
    private val focusOwner: FocusManager,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val navigation: Nav,
    private val selectionState: MutableState<LibraryData>,
    private val contextScope: CoroutineScope
) : Function1<LazyListScope, Unit> {

    override fun invoke(scope: LazyListScope) {
        scope.item {
            AddScreenItem(nameState, urlState,
            resultsState, keyboard, focusOwner, launcher)
        }
        // The results list is read once, so the item count and every lookup by index use the same
        // list. Each key is the result's feed URL and must be distinct across the results, since
        // Compose rejects duplicate keys in a lazy list (searchFeeds keeps each feed once). The
        // content type is always null.
        resultsState.value.let { results -> scope.items(results.size, {
            results[it].feedUrl
        }, { null },
            { index -> IndexedItemContent(results, index, keyboard, focusOwner, navigation, selectionState, contextScope, urlState) }) }
    }
}
