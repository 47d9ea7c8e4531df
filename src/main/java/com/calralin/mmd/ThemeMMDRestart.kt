/*
 * Runs one of eight composables with three stored arguments, picking the target by `classId`.
 * Each branch casts `captured0`–`captured2` to the parameter types its target expects, so the id
 * and the argument types must agree.
 */
package com.calralin.mmd

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.galrator.android.Nav
import app.galrator.android.model.Episode
import app.galrator.android.model.Podcast
import app.galrator.android.play.PlayerHub
import app.galrator.android.ui.AudioSheet
import app.galrator.android.ui.BackSlot
import app.galrator.android.ui.Bar
import app.galrator.android.ui.ModelPicker
import app.galrator.android.ui.PressIcon
import app.galrator.android.ui.RoundButton
import app.galrator.android.ui.ShowTile

// Runs one of several composables with its captured arguments.
class ThemeMMDRestart(
    val changed: Int,
    val classId: Int,
    val captured0: Any?,
    val captured1: Any?,
    val captured2: Any?,
) : @Composable () -> Unit {

    /**
     * Returns nothing itself; it only calls the chosen composable.
     */
    @Composable
    override fun invoke() {
     // Ids 0–6 each select one composable; any other value, such as 7 or -1, falls to the last
     // branch and calls `ModelPicker`. A mismatched capture fails at its cast with a
     // `ClassCastException`.
     when (classId) {
      0 ->ThemeMMD(captured0 as ColorScheme,captured1 as Typography,captured2 as @Composable () -> Unit)
1 ->app.galrator.android.ui.PressIcon(captured0 as String,captured1 as () -> Unit,captured2 as @Composable () -> Unit)
2 ->app.galrator.android.ui.RoundButton(captured0 as String,captured1 as () -> Unit,captured2 as @Composable () -> Unit)
3 ->app.galrator.android.ui.BackSlot(captured0 as String,captured1 as () -> Unit,captured2 as Modifier)
4 ->app.galrator.android.ui.ShowTile(captured0 as Podcast,captured1 as Nav,captured2 as Modifier)
5 ->app.galrator.android.ui.Bar(captured0 as () -> Unit,captured1 as () -> Unit,captured2 as () -> Unit)
6 ->app.galrator.android.ui.AudioSheet(captured0 as PlayerHub.Ui,captured1 as Episode,captured2 as Podcast)
else ->app.galrator.android.ui.ModelPicker(captured0 as List<Pair<String, String>>,captured1 as String,captured2 as (String) -> Unit)
}
      }
}
