/*
 * What an episode's transcript contains that a listener may want to know before hearing it: the
 * swear words with their counts, how often God's name is taken in vain, and the stretches the
 * editor flagged as sexual content. ContentRows lists them as label and value rows, swear words
 * starred out.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.galrator.android.model.Analysis
import app.galrator.android.model.Flagged
import app.galrator.android.model.Profanity
import com.calralin.mmd.components.text.TextMMD

/** [checked]: the editor looked for sexual content, so an empty [sexual] means none was found. */
class Content(
    val swearing: List<Pair<String, Int>>,
    val godsName: Int,
    val sexual: List<Flagged>,
    val checked: Boolean,
) {
    companion object {
        /** What [analysis]'s transcript contains; null without a transcript. */
        fun of(analysis: Analysis): Content? {
            if (analysis.transcript.isEmpty()) return null
            val tally = Profanity.tallyOf(analysis.transcript)
            return Content(tally.swearing, tally.godsName, analysis.sexual, analysis.contentChecked)
        }
    }
}

/** One row per kind of content, e.g. "Swearing" with "7 · f*** 5, s*** 2". */
@Composable
fun ContentRows(content: Content, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        val swears = content.swearing.sumOf { it.second }
        // The three most frequent words, starred out.
        val words = content.swearing.take(3).joinToString(", ") { (word, n) -> Profanity.censor(word, false) + " $n" }
        ContentRow("Swearing", if (swears == 0) "None found" else "$swears \u00b7 $words")
        ContentRow("God's name in vain", if (content.godsName == 0) "None found" else "${content.godsName}")
        ContentRow(
            "Sexual content",
            when {
                content.sexual.isNotEmpty() -> "${content.sexual.size}"
                content.checked -> "None found"
                else -> "Not checked"
            },
        )
    }
}

/** A label with its value at the end, inside the padding of ContentRows. */
@Composable
fun ContentRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        TextMMD(label, Modifier.weight(1f).padding(end = 12.dp), style = MaterialTheme.typography.bodyMedium)
        TextMMD(value, textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
    }
}
