/*
 * Finishes a choice about a show, picked by flag. Flag 0 drops the files of the show's episodes
 * that keptAfterUnfollow rejects, then applies a library edit built from the show id. Any other
 * flag calls WorkService.kick with GalratorApp.app and shows a message.
 */
package app.galrator.android

import app.galrator.android.model.Library
import app.galrator.android.model.Podcast
import app.galrator.android.ui.Feedback
import app.galrator.android.edit.WorkService

// flag 0 unfollows the show; any other value keeps it
class UnfollowOrKeepAction(private val library: Library, private val pod: Podcast, private val flag: Int) : () -> Unit {
    override fun invoke() {
        when (flag) {
            0 -> {
        val id = pod.id
        library.dropFiles(library.episodes(id).filter { !SharedHelpers.keptAfterUnfollow(it) })
        library.edit(StringUpdate(id, 9))
        // Both branches end with the show id removed from hiddenShows.
        library.hiddenShows.value = library.hiddenShows.value - id
            }
            else -> {
        library.hiddenShows.value = library.hiddenShows.value - pod.id
        WorkService.kick(GalratorApp.app)
        Feedback.show("Kept.")
            }
        }
    }
}
