/*
 * Serves two callbacks for one podcast, picked by kind. Kind 0 writes the tile's accessibility
 * description from the podcast's title and explicit flag; any other kind rebuilds a library value
 * in which the podcast appears once, last in its list.
 */
package app.galrator.android.ui

import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription

import app.galrator.android.model.LibraryData
import app.galrator.android.model.Podcast

/**
 * Kind 0: sets the podcast tile's content description. Otherwise: replaces [podcast] in the
 * library data, moving it to the end of the list.
 */
internal class FeedTileCallbacks(
    private val podcast: Podcast,
    private val kind: Int,
) : (Any) -> Any {
    override fun invoke(
        dataObject: Any,
    ): Any {
        when (this.kind) {
            0 -> {
                val semantics = dataObject as SemanticsConfiguration
                val explicit = this.podcast.listedExplicit
                val title = this.podcast.title
                // For a podcast titled News with explicit set, the description reads "News,
                // explicit"; otherwise it is just the title.
                semantics.contentDescription = if (explicit) "$title, explicit" else title
                return Unit
            }

            else -> {
                val library = dataObject as LibraryData
                val podcasts = library.podcasts
                val arrayList = ArrayList<Podcast>()
                val iterator = podcasts.iterator()
                while (iterator.hasNext()) {
                    val element = iterator.next()
                    // Filtering by id drops every existing copy of the podcast, including one with
                    // older fields, so appending leaves a single entry; an empty list yields just
                    // this podcast.
                    if (element.id != this.podcast.id) {
                        arrayList.add(element)
                    }
                }
                return library.copy(
                    podcasts = arrayList + this.podcast,
                )
            }
        }
    }
}
