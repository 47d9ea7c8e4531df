/*
 * Links in show notes: notesText makes the notes' paragraphs one text whose web addresses can be
 * tapped, and openLink hands an address to the app that shows it (an ACTION_VIEW intent).
 */
package app.galrator.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink

/** A web address up to the next space; punctuation closing a sentence is not part of it. */
private val address = Regex("https?://\\S+")

/** Opens [url] in the app that handles it, such as the browser. */
fun openLink(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/** The paragraphs with a blank line between them; each address is underlined and taps [onLink] with it. */
fun notesText(paragraphs: List<String>, onLink: (String) -> Unit): AnnotatedString = buildAnnotatedString {
    val text = paragraphs.joinToString("\n\n")
    var at = 0
    for (match in address.findAll(text)) {
        val url = match.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '"', '\'')
        append(text, at, match.range.first)
        withLink(LinkAnnotation.Clickable(url, TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))) { onLink(url) }) {
            append(url)
        }
        at = match.range.first + url.length
    }
    append(text, at, text.length)
}
