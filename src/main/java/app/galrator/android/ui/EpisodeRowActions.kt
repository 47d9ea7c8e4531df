/*
 * Composes parts of an episode row: classId 0 gives the Played and Delete swipe buttons, 1 a
 * Remove download action, and any other value a played/unplayed toggle. Each branch honors the
 * skip check, then remembers a EpisodeRowClick click callback bound to the episode inside its own
 * replace group, rebuilding it only when the episode changes.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.dp
import app.galrator.android.model.Episode

// classId selects which part of the episode row this lambda composes.
class EpisodeRowActions(val episode: Episode, val classId: Int) {
  @Composable
  operator fun invoke() {
    val p1 = currentComposer
    // Changed flags of the compiled form: in source form the composable skips by itself, so the
    // checks on p2 below never skip.
    val p2 = 0
    when (classId) {
      0 -> {
        // The body is skipped only when the low two bits of p2 equal 2 and the composer allows
        // skipping: p2 = 6 gives 6 and 3 = 2 and skips, while p2 = 7 gives 3 and runs.
        if ((p2 and 3) == 2 && p1.skipping) {
          p1.skipToGroupEnd()
        } else {
          // The check icon is built once and cached.
          var check = _check
          // Only a composition that finds the cache empty builds the vector; later calls reuse the
          // same ImageVector.
          if (check == null) {
            val builder = ImageVector.Builder("Filled.Check", 24.0f.dp, 24.0f.dp, 24.0f, 24.0f, autoMirror = false)
            val color = SolidColor(Color.Black)
            val node = ArrayList<PathNode>(32)
            node.add(PathNode.MoveTo(9.0f, 16.17f))
            node.add(PathNode.LineTo(4.83f, 12.0f))
            node.add(PathNode.RelativeLineTo(-1.42f, 1.41f))
            node.add(PathNode.LineTo(9.0f, 19.0f))
            node.add(PathNode.LineTo(21.0f, 7.0f))
            node.add(PathNode.RelativeLineTo(-1.41f, -1.41f))
            node.add(PathNode.Close)
            // Stroke is null, so only the black fill paints and the stroke settings below have no
            // visible effect.
            builder.addPath(
                node,
                fill = color,
                stroke = null,
                strokeLineWidth = 1.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Bevel,
                strokeLineMiter = 1.0f,
            )
            check = builder.build()
            _check = check
          }
          p1.startReplaceGroup(-216923517)
          // changedInstance and rememberedValue read slots by position, so their order must stay
          // the same on every pass. When episode differs, or the slot is still empty on first
          // composition, a new callback replaces the stored one.
          val playedChanged = p1.changedInstance(episode)
          var onPlayed = p1.rememberedValue()
          if (playedChanged || onPlayed == Composer.Empty) {
            onPlayed = EpisodeRowClick(episode, 8)
            p1.updateRememberedValue(onPlayed)
          }
          p1.endReplaceGroup()
          SwipeButton("Played", false, check, onPlayed as Function0<Unit>)
          Spacer(Modifier.width(6.dp))
          val delete = Icons.Default.Delete
          // A second group with its own key keeps the Delete callback's slot apart from the Played
          // one.
          p1.startReplaceGroup(-216917857)
          val deleteChanged = p1.changedInstance(episode)
          var onDelete = p1.rememberedValue()
          if (deleteChanged || onDelete == Composer.Empty) {
            onDelete = EpisodeRowClick(episode, 9)
            p1.updateRememberedValue(onDelete)
          }
          p1.endReplaceGroup()
          SwipeButton("Delete", true, delete, onDelete as Function0<Unit>)
        }
      }
      1 -> {
        if ((p2 and 3) == 2 && p1.skipping) {
          p1.skipToGroupEnd()
        } else {
          p1.startReplaceGroup(1940838932)
          val changed = p1.changedInstance(episode)
          var onRemove = p1.rememberedValue()
          if (changed || onRemove == Composer.Empty) {
            onRemove = EpisodeRowClick(episode, 15)
            p1.updateRememberedValue(onRemove)
          }
          p1.endReplaceGroup()
          ActionRow("Remove download", onRemove as Function0<Unit>)
        }
      }
      else -> {
        if ((p2 and 3) == 2 && p1.skipping) {
          p1.skipToGroupEnd()
        } else {
          // The label is recomputed on each run from episode.played, while the callback below is
          // reused until the episode changes.
          val label = if (episode.played) "Mark unplayed" else "Mark played"
          p1.startReplaceGroup(1940842491)
          val changed = p1.changedInstance(episode)
          var onToggle = p1.rememberedValue()
          if (changed || onToggle == Composer.Empty) {
            onToggle = EpisodeRowClick(episode, 16)
            p1.updateRememberedValue(onToggle)
          }
          p1.endReplaceGroup()
          ActionRow(label, onToggle as Function0<Unit>)
        }
      }
    }
  }
}
