/*
 * For one episode, composes a centered 44dp Box holding a PickMark while pickingNow is true, or
 * RowAction for the episode and nav otherwise. The mark is checked when picking.picked contains
 * the episode's id. If pickingNow is true while picking is null, the !! throws.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.galrator.android.Nav
import app.galrator.android.model.Episode

class RowActionOrMark(
    val nav: Nav,
    val episode: Episode,
    val picking: Picking?,
    val pickingNow: Boolean,
) {
  @Composable
  operator fun invoke() {
    val p1 = currentComposer
    // Changed flags of the compiled form; in source form the composable skips by itself.
    val p2 = 0
    if ((p2 and 3) == 2 && p1.skipping) {
      p1.skipToGroupEnd()
    } else if (pickingNow) {
      p1.startReplaceGroup(-216910417)
      // Centered 44dp box holding the pick mark.
      Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
        PickMark(picking!!.picked.contains(episode.id))
      }
      p1.endReplaceGroup()
    } else {
      p1.startReplaceGroup(-216906693)
      RowAction(episode, nav)
      p1.endReplaceGroup()
    }
  }
}
