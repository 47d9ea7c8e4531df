/*
 * Re-invokes one of four composables, picked by classId, with the arguments saved at first call.
 * The changed and defaults masks of the compiled form are kept but no longer passed on.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.galrator.android.Nav

// classId selects which composable this restart lambda calls again.
@Suppress("UNCHECKED_CAST")
class ContentRestart(val f0: Any?, val f1: Any?, val f2: Int, val f3: Int, val classId: Int) {
  constructor(nav: Nav, name: String, value: Int, changed: Int) : this(name, nav, value, changed, 3)

  constructor(tabs: ArrayList<*>, selected: Int, onSelect: Function1<*, *>, changed: Int) :
      this(tabs, onSelect, selected, changed, 1)

  @Composable
  operator fun invoke() {
    when (classId) {
      // Branches 1 and 3 keep an Int argument in f2.
      0 -> Note(f0 as String, f1 as Modifier? ?: Modifier)
      1 -> Tabs(f0 as ArrayList<String>, f2, f1 as Function1<Int, Unit>)
      2 -> HomeScreen(f0 as Nav, f1 as Int?)
      else -> SpeakerNameScreen(f1 as Nav, f0 as String, f2)
    }
  }
}
