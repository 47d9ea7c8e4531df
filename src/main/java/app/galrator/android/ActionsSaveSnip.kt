/*
 * Writes a snip's title and summary from its quote and titles and stores them on the saved snip.
 * It then may send the snip out.
 */
package app.galrator.android

import app.galrator.android.edit.SnipExport
import app.galrator.android.edit.SnipWriter
import app.galrator.android.model.Snip
import app.galrator.android.ui.Feedback

class ActionsSaveSnip(
    private val quote: String,
    private val snip: Snip,
    private val old: Snip?,
) {
    suspend operator fun invoke() {
        val id = snip.id
        val (title, summary) =
                SnipWriter.write(quote, snip.showTitle, snip.episodeTitle)
            GalratorApp.snips.update(id) {
                it.copy(title = title, summary = summary)
            }
        // A brand-new snip goes out to every connected tool when auto-send is on.
        if (old == null && GalratorApp.settings.v.snipAutoSend)
            // Each send that returns a line shows it for eight seconds.
            SnipExport.connected().forEach { Actions.sendSnip(id, it)?.let { line -> Feedback.show(line, seconds = 8) } }
    }
}
