/*
 * Runs one of five zero-argument actions, chosen by classId, and casts the five untyped arguments
 * to the types that branch needs. Branch 0 works out which entries of a paged column are hidden.
 * Branch 1 sets a busy flag and starts a coroutine. Branch 2 opens an episode or falls back to
 * taking a feed item. Branches 3 and 4 pass their arguments to a save routine and a connect
 * routine. Callers must pass the arguments in the order the chosen branch casts them, or invoke
 * throws ClassCastException.
 */
package app.galrator.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.galrator.android.Actions
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.edit.SnipExport
import app.galrator.android.feeds.ParsedItem
import app.galrator.android.feeds.SearchResult
import app.galrator.android.model.Episode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import java.util.HashMap
import java.util.HashSet

class PagingDeferredAction(
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val arg3: Any?,
    val arg4: Any?,
    val classId: Int,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // Reading the state subscribes this computation to its changes.
                (arg0 as MutableIntState).intValue
                // Only branch 0 returns this computed value; every other branch falls through and
                // returns Unit.
                return hiddenFrom(
                    arg1 as ScrollState,
                    arg2 as HashMap<*, *>,
                    arg3 as PageBreaks,
                    arg4 as HashSet<*>,
                )
            }
            1 -> {
                // Touches ScreensKt so that its static state is initialised.
                ScreensKt.noteParagraphs
                val state = arg1 as MutableState<Boolean>
                // The flag is set before launch, so it is already true when the coroutine starts;
                // the same state object is handed to the block.
                state.value = true
                (arg0 as CoroutineScope).launch(
                    block = `ScreensKt$ShowPreviewScreen$1$1$1$1$1$2$1$1`(
                        arg2 as SearchResult,
                        arg3 as Deferred<*>,
                        arg4 as Nav,
                        state,
                        null,
                    ) as suspend CoroutineScope.() -> Unit,
                )
            }
            2 -> {
                val episode = arg0 as Episode?
                val nav = arg1 as Nav
                // A null episode goes to Actions.takeOne with the search result's feed URL, the
                // deferred value and the parsed item, plus a callback built around nav; otherwise
                // the episode screen opens directly.
                if (episode != null) {
                    nav.open(Screen.Episode(episode.id))
                } else {
                    Actions.takeOne(
                        (arg2 as SearchResult).feedUrl,
                        arg3 as Deferred<*>,
                        arg4 as ParsedItem,
                        false,
                        `ScreensKt$ShowPreviewScreen$1$1$1$3$$ExternalSyntheticLambda2`(1, nav),
                    )
                }
            }
            3 -> {
                geminiKeyScreenSave(
                    arg0 as CoroutineScope,
                    arg1 as MutableState<*>,
                    arg2 as MutableState<*>,
                    arg3 as MutableState<*>,
                    arg4 as Nav,
                )
            }
            else -> {
                // Every classId other than 0 to 3 lands here.
                snipToolConnect(
                    arg0 as CoroutineScope,
                    arg4 as SnipExport.Tool,
                    arg1 as MutableState<String>,
                    arg2 as MutableState<String>,
                    arg3 as MutableState<Boolean>,
                )
            }
        }
        return Unit
    }
}
