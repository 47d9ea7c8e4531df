/*
 * Carries out an add from the add screen, with kind deciding how the three untyped parameters are
 * cast. For kind 0, they are a SearchResult, a CoroutineScope and the message state. For any other
 * kind, they are a Playlist, an ArrayList of episodes and the Nav.
 */
package app.galrator.android.ui

import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.feeds.SearchResult
import app.galrator.android.model.Episode
import app.galrator.android.model.Playlist

import java.util.ArrayList

import kotlinx.coroutines.launch

class AddScreenAddAction(
    private val item: Any,
    private val scope: Any,
    private val message: Any,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            // Following the feed suspends, so it is launched in the scope and invoke returns at
            // once.
            0 ->
                (scope as kotlinx.coroutines.CoroutineScope).launch {
                    addFeed(
                        (item as SearchResult).feedUrl,
                        message as androidx.compose.runtime.MutableState<String?>,
                    )
                }
            else -> {
                // New episodes are appended after the existing ones inside a library edit. This
                // code does not filter out duplicates.
                val playlist = item as Playlist
                GalratorApp.app
                    .lib
                    .edit { c ->
                        c.replacePlaylist(
                            playlist.copy(
                                episodeIds =
                                    playlist.episodeIds +
                                        (scope as ArrayList<Episode>).map { it.id },
                            ),
                        )
                    }
                // After the edit call, the user gets a confirmation and the screen steps back.
                Feedback.show("Added to ${playlist.name}.")
                (message as Nav)
                    .back()
            }
        }
    }
}
