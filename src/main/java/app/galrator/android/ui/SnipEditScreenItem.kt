/*
 * Draws one transcript row of the snip editor. Rows inside the shared selection range show a dark
 * side bar and bold dark text. Tapping a row widens that range to include it and marks the
 * selection as touched. The row at the playing index also shows a small label with its line's
 * formatted start time. When clean is set, the displayed text goes through Profanity.censor, while
 * the line itself is left as is.
 */
package app.galrator.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.galrator.android.format
import app.galrator.android.model.Line
import app.galrator.android.model.Profanity
import app.galrator.android.model.Settings

@Composable
fun SnipEditScreenItem(
    index: Int,
    line: Line,
    range: MutableState<IntRange>,
    touched: MutableState<Boolean>,
    playing: Int,
    clean: Boolean,
    settings: Settings.Values,
) {
    val selected = index in range.value
    // Tapping a line stretches the selection to reach it.
    val onClick = remember(index) {
        {
            val current = range.value
            touched.value = true
            // Example: with 3..5 selected, tapping 8 gives 3..8 and tapping 1 gives 1..5. A tap
            // inside the range leaves it unchanged, so taps only grow the selection, and an empty
            // range starts at the tapped row.
            range.value = if (current.isEmpty()) index..index
            else kotlin.math.min(current.first, index)..kotlin.math.max(index, current.last)
        }
    }
    // IntrinsicSize.Min lets the side bar stretch to the text's height.
    Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Box(modifier = Modifier.width(4.dp).fillMaxHeight().background(if (selected) Color.Black else Color.White, RectangleShape)
        )
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp, top = 6.dp, end = 16.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Only the row matching playing gets the label, and -1 matches none.
            if (index == playing) {
                val pressed = "WHEN YOU PRESSED SNIP \u00b7 " + format(line.start)
                Text(pressed,
                    modifier = Modifier.padding(bottom = 2.dp),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            val text = if (clean) Profanity.censor(line.text, settings.muteGodsName) else line.text
            Text(text,
                color = if (selected) Color.Black else Color(0xFF7A7A7A),
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
