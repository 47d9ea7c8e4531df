/*
 * Supplies per-index content for lazy lists of either episodes or settings search results, with
 * the mode fixed by whichever constructor is used. The fields sizes and picking are untyped and
 * shared between modes. In episode mode they carry a size map keyed by episode id and a Picking,
 * and invoke casts them back to match the mode. Episode mode delegates to EpisodeRow. Settings
 * mode draws a full-width clickable row with a title, a location line and a trailing glyph,
 * followed by a divider.
 */
package app.galrator.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.galrator.android.Nav
import app.galrator.android.model.Episode

// Item content: classId 0 renders episode rows, any other value renders settings search entries.
// For settings entries, sizes holds the keyboard controller and picking holds the focus owner.
class HomeScreenListItems private constructor(val classId: Int, val items: List<Any?>, val nav: Nav, val sizes: Any?, val picking: Any?) {
  /**
   * Stores the controller in sizes and the owner in picking, with classId 1.
   */
  constructor(items: List<Any?>, controller: SoftwareKeyboardController, owner: FocusManager, nav: Nav) : this(1, items, nav, controller, owner)
  /**
   * Stores the size map and Picking as given, with classId 0.
   */
  constructor(items: List<Any?>, nav: Nav, sizes: Map<String, Long>, picking: Picking) : this(0, items, nav, sizes, picking)
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    when (classId) {
    0 -> {
      val ep = items.get(index) as Episode
      // An episode id missing from the map falls back to 0L, so an unknown episode is shown as
      // sizeText(0L). A non-map sizes or a non-Long entry makes the cast throw.
      EpisodeRow(ep = ep, nav = nav, show = true, yourList = true, size = sizeText((sizes as Map<*, *>)[ep.id] as Long? ?: 0L), picking = picking as Picking)
    }
    else -> {
      val e = items.get(index) as SettingsIndex.Entry
      val controller = sizes as SoftwareKeyboardController
      val owner = picking as FocusManager
      // The click handler is remembered against controller, owner, nav and e, so it is recreated
      // only when one of them changes. Space.Row sets the row's minimum height.
      Row(Modifier.fillMaxWidth().heightIn(min = Space.Row).clickable(role = Role.Button, onClick = remember(controller, owner, nav, e) { { openSettingsEntry(nav = nav, entry = e, controller = controller, owner = owner) } }).padding(start = Space.Margin, end = 4.dp), Arrangement.Start, Alignment.CenterVertically) {
        // weight(1f) gives the text column the remaining width, so the trailing glyph keeps its
        // space. Long titles and locations are cut to one line with an ellipsis.
        Column(Modifier.weight(1f).padding(top = 10.dp, end = 8.dp, bottom = 10.dp), Arrangement.Top, Alignment.Start) {
          Text(text = e.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
          Text(text = e.where, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
        }
        Text(text = "\u203a", modifier = Modifier.padding(end = 8.dp), style = MaterialTheme.typography.titleLarge)
      }
      // A divider is drawn after every entry, including the last one.
      RowDivider()
    }
    }
  }
}
