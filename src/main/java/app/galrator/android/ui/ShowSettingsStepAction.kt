/*
 * Makes click handlers that move a show's intro or outro skip by five seconds.
 */
package app.galrator.android.ui

import app.galrator.android.model.Library

// Step buttons for the seconds skipped at the start and end of each episode.

internal fun shorterIntro(library: Library, showId: String): () -> Unit = {
    library.updateRules(showId) { it.copy(skipIntroSeconds = (it.skipIntroSeconds - 5).coerceAtLeast(0.0)) }
}

/**
 * Each step adds or subtracts 5 from the value held by the current rules, never below 0; for
 * example, 30 becomes 35 here or 25 through shorterIntro.
 */
internal fun longerIntro(library: Library, showId: String): () -> Unit = {
    library.updateRules(showId) { it.copy(skipIntroSeconds = it.skipIntroSeconds + 5) }
}

internal fun shorterOutro(library: Library, showId: String): () -> Unit = {
    library.updateRules(showId) { it.copy(skipOutroSeconds = (it.skipOutroSeconds - 5).coerceAtLeast(0.0)) }
}

internal fun longerOutro(library: Library, showId: String): () -> Unit = {
    library.updateRules(showId) { it.copy(skipOutroSeconds = it.skipOutroSeconds + 5) }
}
