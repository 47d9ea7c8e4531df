/*
 * Runs as a suspend effect that claims focus for the field only while there are no results yet. A
 * screen that already shows results keeps its current focus.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import app.galrator.android.feeds.SearchResult

import kotlinx.coroutines.CoroutineScope

// Focuses the field while there are no results yet; a failed focus request
// is ignored.
class AddScreenFocusLambda(
    private val resultsDelegate: MutableState<List<SearchResult>>,
    private val field: FocusRequester
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (resultsDelegate.value.isEmpty()) {
            val requester = field
            // requestFocus throws when the requester is not yet attached to a composed field,
            // which can happen if this runs too early.
            try {
                requester.requestFocus()
            } catch (_: Throwable) {
            }
        }
    }
}
