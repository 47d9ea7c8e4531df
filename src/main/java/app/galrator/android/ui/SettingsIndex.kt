/*
 * Holds the Entry record, which describes one searchable settings place and the screen it opens.
 */
package app.galrator.android.ui

import app.galrator.android.Screen

/**
 * Searchable places in settings.
 */
class SettingsIndex {

    data class Entry(
        val title: String,
        val where: String,
        val screen: Screen,
        val words: String,
    )

}
