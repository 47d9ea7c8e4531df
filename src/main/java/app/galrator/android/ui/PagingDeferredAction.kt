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
import app.galrator.android.feeds.ParsedFeed
import app.galrator.android.feeds.ParsedItem
import app.galrator.android.feeds.SearchResult
import app.galrator.android.model.Episode
import app.galrator.android.takeOne
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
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
                val state = arg1 as MutableState<Boolean>
                // The flag is set before launch, so it is already true when the coroutine starts;
                // the same state object is handed to the block.
                state.value = true
                (arg0 as CoroutineScope).launch(
                    block = {
                        // Follows the previewed show with the feed already read; the flag clears
                        // when that ends, and a followed show opens in place of its preview.
                        val podcast = Actions.follow(
                            (arg2 as SearchResult).feedUrl,
                            arg3 as Deferred<Result<ParsedFeed>>,
                        ).await().first
                        state.value = false
                        if (podcast != null) (arg4 as Nav).open(Screen.Show(podcast.feedUrl))
                    },
                )
            }
            2 -> {
                val episode = arg0 as Episode?
                val nav = arg1 as Nav
                // A null episode goes to takeOne with the deferred value, the search result's feed
                // URL and the parsed item, plus a callback that opens the episode screen with nav;
                // otherwise the episode screen opens directly.
                if (episode != null) {
                    nav.open(Screen.Episode(episode.id))
                } else MainScope().launch {
                    takeOne(
                        arg3 as Deferred<Result<ParsedFeed>>,
                        false,
                        nav::open,
                        (arg2 as SearchResult).feedUrl,
                        arg4 as ParsedItem,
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
