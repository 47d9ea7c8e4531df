/*
 * What the upper part of the Playing screen shows: the episode's art or its transcript. A caller
 * that opens Playing on a given pane (Nav.openReader) leaves it in reopenPane, which the screen
 * consumes once.
 */
package app.galrator.android.ui

enum class Pane { Art, Transcript }

/** The pane Playing opens on next time, then cleared. */
var reopenPane: Pane? = null
