/*
 * A settings change for one snip tool, given to Settings.update. Kind 1, the disconnect of the
 * Snips settings, forgets the tool's connection: Notion's key and database, Readwise's token or
 * Obsidian's folder; everything else is kept.
 */
package app.galrator.android

import app.galrator.android.edit.SnipExport
import app.galrator.android.model.Settings

/** [kind] names the change; 1 (disconnect) is the one the tree builds. */
class SnipToolDisconnect(
    private val tool: SnipExport.Tool,
    private val kind: Int,
) : (Settings.Values) -> Settings.Values {
    override fun invoke(v: Settings.Values): Settings.Values = when (tool) {
        SnipExport.Tool.Notion -> v.copy(notionKey = "", notionDatabase = "", notionDatabaseName = "")
        SnipExport.Tool.Readwise -> v.copy(readwiseKey = "")
        SnipExport.Tool.Obsidian -> v.copy(obsidianFolder = "", obsidianFolderName = "")
    }
}
