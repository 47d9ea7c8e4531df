/*
 * Supplies the per-index content for lazy home-screen lists, with a mode fixed at construction.
 * Each call casts the item at the given index and passes a SwipeRow a key, a title, two remembered
 * actions and two content blocks. The public constructors differ only in parameter order, and that
 * order picks the mode.
 */
package app.galrator.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.galrator.android.Nav
import app.galrator.android.model.Library
import app.galrator.android.model.Playlist
import app.galrator.android.model.Podcast

// Item content for the home screen lists: classId 0 renders playlists, any other value renders podcasts.
class HomeScreenSwipeItems private constructor(val classId: Int, val items: List<Any?>, val nav: Nav, val lib: Library) {
  /**
   * Passing nav before lib picks podcast mode (classId 1).
   */
  constructor(items: List<Any?>, nav: Nav, lib: Library) : this(1, items, nav, lib)
  /**
   * Passing lib before nav picks playlist mode; only the parameter order tells this overload apart
   * from the one above.
   */
  constructor(items: List<Any?>, lib: Library, nav: Nav) : this(0, items, nav, lib)
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    when (classId) {
    0 -> {
      // The index must lie within items and the element must be a Playlist, or the cast throws.
      val p = items.get(index) as Playlist
      // The "playlist:" key prefix keeps these keys distinct from "show:" rows. Each action lambda
      // is remembered against its inputs, so it is rebuilt only when lib, nav or p changes.
      SwipeRow("playlist:" + p.id, true, p.name, remember(lib, p) { { playlistAction(lib = lib, p = p) } }, remember(nav, p) { { snipRowsAction(nav = nav, p = p) } }, {
        playlistRowBlock(lib = lib, p = p)
      }, { MoreIcon() }) {
        showRowBlock(p = p)
      }
    }
    else -> {
      // The element must be a Podcast, or the cast throws.
      val podcast = items.get(index) as Podcast
      SwipeRow("show:" + podcast.id, true, podcast.title, remember(podcast) { { showAction(podcast = podcast) } }, remember(nav, podcast) { { showNavAction(nav = nav, podcast = podcast) } }, {
        showBlock(nav = nav, podcast = podcast)
      }, { FixedContent.showSettingsIcon() }) {
        showRowBlock(lib = lib, p = podcast)
      }
    }
    }
  }
}
