/*
 * Makes switch handlers that store a show's scripture flags in its rules.
 */
package app.galrator.android.ui

import app.galrator.android.Actions
import app.galrator.android.model.Library

/** Marks the show as Christian; switching it on looks up its scripture. */
internal fun scriptureToggle(library: Library, showId: String): (Boolean) -> Unit = { on ->
    library.updateRules(showId) { it.copy(scripture = on) }
    if (on) {
        // The lookup runs only when switching on; switching off just clears the flag.
        Actions.findScripture(showId)
    }
}

/** Turns the player's Bible page on or off for the show. */
internal fun scriptureModeToggle(library: Library, showId: String): (Boolean) -> Unit = { on ->
    library.updateRules(showId) { it.copy(scriptureMode = on) }
}
