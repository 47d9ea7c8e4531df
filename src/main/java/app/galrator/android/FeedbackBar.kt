/*
 * The feedback bar: Feedback's one message at the foot of the screen, with its action when it has
 * one. Tapping the message or its close mark dismisses it (a message that waits for its action
 * stays); the action button runs the action. Also the measured heights of the bar and the mini
 * player, which App writes and the screens read to keep their last rows clear of them.
 */
package app.galrator.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.galrator.android.ui.CloseX
import app.galrator.android.ui.Feedback
import app.galrator.android.ui.SlotHeightPolicy
import app.galrator.android.ui.Hairline
import app.galrator.android.ui.PressIcon
import app.galrator.android.ui.Space
import com.calralin.mmd.components.text.TextMMD

/** Height in pixels of the feedback bar floating over the screen; 0 while none floats. */
var feedbackBarHeight by mutableIntStateOf(0)

/** Height in pixels of the mini player; 0 until it is measured. */
var miniPlayerHeight by mutableIntStateOf(0)

/** Feedback's current message, if any, as a bar the height of the host's slot. */
@Composable
fun FeedbackBar() {
    val entry by Feedback.state.collectAsState()
    val shown = entry ?: return
    Column(Modifier.fillMaxWidth().background(Color.White)) {
        Hairline()
        Row(
            Modifier.fillMaxWidth().layout(SlotHeightPolicy())
                .semantics { liveRegion = LiveRegionMode.Polite }
                .clickable(onClickLabel = "Dismiss") { ActionById(14)() }
                .padding(start = Space.Margin),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextMMD(shown.text, Modifier.weight(1f).padding(vertical = 12.dp), style = MaterialTheme.typography.bodyMedium)
            val label = shown.actionLabel
            if (label != null) {
                TextMMD(
                    label,
                    Modifier.clickable(role = Role.Button) { ActionById(15)() }.padding(horizontal = 12.dp, vertical = 12.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            PressIcon("Dismiss", { ActionById(16)() }) { CloseX() }
        }
    }
}
