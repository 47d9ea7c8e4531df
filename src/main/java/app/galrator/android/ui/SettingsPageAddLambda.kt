/*
 * Builds the add-podcast list. The first item is a search header bound to the name, URL and
 * results states and to the file launcher. Then there is one item per podcast in resultsState, and
 * each gets navigation, the selection state and the coroutine scope. The keyboard controller and
 * focus manager may be null and are passed on unchanged.
 */
package app.galrator.android.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import app.galrator.android.Nav
import app.galrator.android.model.Podcast

import kotlinx.coroutines.CoroutineScope

class SettingsPageAddLambda(
    private val nameState: MutableState<String>,
    private val urlState: MutableState<Uri?>,
    private val resultsState: MutableState<List<Podcast>>,
    private val keyboard: SoftwareKeyboardController?,
    private val focusOwner: FocusManager?,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val navigation: Nav,
    private val selectionState: MutableState<Unit?>,
    private val contextScope: CoroutineScope
) : Function1<LazyListScope, Unit> {

    override fun invoke(scope: LazyListScope) {
        scope.item {
            AddScreenResultsItem(nameState, urlState,
            resultsState, keyboard, focusOwner, launcher)
        }
        // The results list is read once, so the item count and every lookup by index use the same
        // list. Each key comes from ResultsKeyLambda(14) applied to the podcast and must be
        // distinct across the results, since Compose rejects duplicate keys in a lazy list. The
        // content type is always null.
        resultsState.value.let { results -> scope.items(results.size, {
            ResultsKeyLambda(14).invoke(results[it])
        }, { null },
            { index -> IndexedItemContent(results, index, keyboard, focusOwner, navigation, selectionState, contextScope, urlState) }) }
    }
}
