/*
 * The kinds of stretch the editor cuts, as the prompts name them, with their short labels.
 */
package app.galrator.android.model

object Kinds {
    /** Every kind, in the order the editor is told them; "custom" is what the listener asks for. */
    val all = listOf("ad", "selfPromotion", "themeSong", "intro", "outro", "housekeeping", "custom")

    /** A label trimmed to one line of at most 40 characters. */
    fun shorten(label: String): String = label.trim().replace(Regex("\\s+"), " ").take(40).trim()

    /** The label a segment of [kind] gets when the editor gave none. */
    fun short(kind: String): String = when (kind) {
        "ad" -> "Sponsor"
        "selfPromotion" -> "Plug"
        "themeSong" -> "Theme music"
        "intro" -> "Intro"
        "outro" -> "Outro"
        "housekeeping" -> "Housekeeping"
        else -> "Your instructions"
    }
}
