/*
 * One show found in the podcast directory, or a feed opened by link, as the add and preview screens
 * show it.
 */
package app.galrator.android.feeds

data class SearchResult(
    val title: String,
    val author: String,
    val feedUrl: String,
    val artworkUrl: String?,
    val explicit: Boolean,
)
