/*
 * Turns an episode into a value picked by kind: kind 0 yields its show's lowercased title, with an
 * unknown show or title giving an empty string; other kinds yield a Boolean.
 */
package app.galrator.android.model

import app.galrator.android.edit.WorkService

internal class LibraryEpisodeMapper(private val library: Library, private val kind: Int) : (Episode) -> Any? {
    override fun invoke(e: Episode): Any? = when (kind) {
        0 -> library.podcast(e.podcastId)?.title?.lowercase() ?: ""
        // Whether the show's rules ask for edits that can run without further setup.
        else -> {
            val rules = library.podcast(e.podcastId)?.rules
            rules != null && rules.mode != "asIs" && !WorkService.needsSetup(rules)
        }
    }
}
