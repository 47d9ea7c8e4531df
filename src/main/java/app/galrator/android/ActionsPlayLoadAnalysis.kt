/*
 * Loads the stored analysis for the given episode by its id, or null.
 */
package app.galrator.android

import app.galrator.android.model.Analysis
import app.galrator.android.model.Episode

class ActionsPlayLoadAnalysis(private val episode: Episode) {
    suspend operator fun invoke(): Analysis? =
            app.lib.analysis(episode.id)
}
