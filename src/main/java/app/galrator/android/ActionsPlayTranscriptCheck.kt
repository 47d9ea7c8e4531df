/*
 * Forces a new edit of a finished episode whose stored analysis has no transcript.
 */
package app.galrator.android

import app.galrator.android.model.Episode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActionsPlayTranscriptCheck(private val episode: Episode) {
    suspend operator fun invoke() {
        val existing = withContext(kotlinx.coroutines.Dispatchers.IO) { app.lib.analysis(episode.id) }
        // Re-read the episode and start an edit if it is done but has no transcript yet.
        val fresh = app.lib.episode(episode.id) ?: return
        // A missing analysis counts as needing a transcript, as does an empty one.
        val needs = existing?.transcript.isNullOrEmpty()
        if (needs && fresh.state.isDone) Actions.requestEdit(fresh, quiet = true)
    }
}
