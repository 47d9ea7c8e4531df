/*
 * Applies one fixed change for a single episode: ids 0 to 3 take a LibraryData and return a copy
 * with its Up Next list edited, while the rest pass a Boolean to Actions.setCleanListening.
 */
package app.galrator.android

import app.galrator.android.model.Episode
import app.galrator.android.model.LibraryData

class UpNextChange(private val episode: Episode, val id: Int) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        return when (id) {
            0 -> {
                val data = p1 as LibraryData
                data.copy(upNext = data.upNext - episode.id)
            }
            1 -> {
                val data = p1 as LibraryData
                data.copy(upNext = data.upNext + episode.id)
            }
            2 -> {
                val data = p1 as LibraryData
                data.copy(upNext = data.upNext - episode.id)
            }
            3 -> {
                // Drop everything up to and including this episode from Up Next.
                val d = p1 as LibraryData
                val upNext = d.upNext
                // If the id is absent, indexOf gives -1 and drop(0) keeps the whole list; with [5,
                // 7, 9] and episode 7 it leaves [9].
                d.copy(upNext = upNext.drop(upNext.indexOf(episode.id) + 1))
            }
            4 -> {
                Actions.setCleanListening(episode.id, p1 as Boolean)
                Unit
            }
            else -> {
                Actions.setCleanListening(episode.id, p1 as Boolean)
                Unit
            }
        }
    }
}
