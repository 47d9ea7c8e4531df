/*
 * Turns HTML show notes into plain text for prompts: tags go, entities are decoded, paragraphs and
 * breaks become line breaks.
 */
package app.galrator.android.feeds

object Html {

    /** Plain text of [html]; null or blank gives "". Images leave no placeholder character. */
    fun plain(html: String?): String {
        if (html.isNullOrBlank()) return ""
        return android.text.Html.fromHtml(html, android.text.Html.FROM_HTML_MODE_COMPACT).toString()
            .replace("\uFFFC", "")
            .replace(Regex("\n{3,}"), "\n\n")
            .trim()
    }
}
