/*
 * Re-invokes one of four composables, picked by classId, with the arguments saved at first call,
 * setting bit 0 of the saved changed mask so the callee recomposes instead of skipping.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import app.galrator.android.Nav

// classId selects which composable this restart lambda calls again.
class CommonLambda4(val f0: Any?, val f1: Any?, val f2: Int, val f3: Int, val classId: Int) : Function2<Composer?, Int, Unit> {
  constructor(nav: Nav, name: String, value: Int, changed: Int) : this(name, nav, value, changed, 3)

  constructor(tabs: ArrayList<*>, selected: Int, onSelect: Function1<*, *>, changed: Int) :
      this(tabs, onSelect, selected, changed, 1)

  public override fun invoke(p1: Composer?, p2: Int) {
    when (classId) {
      // Branches 0 and 2 read the changed mask from f2 and pass f3 as the defaults mask; branches
      // 1 and 3 read it from f3.
      0 -> Note(f0 as String, f1 as Modifier?, p1, updateChangedFlags(f2 or 1), f3)
      1 -> Tabs(f0 as ArrayList<*>, f2, f1 as Function1<Any?, Unit>, p1, updateChangedFlags(f3 or 1))
      2 -> HomeScreen(f0 as Nav, f1 as Int?, p1, updateChangedFlags(f2 or 1), f3)
      else -> SpeakerNameScreen(f1 as Nav, f0 as String, f2, p1, updateChangedFlags(f3 or 1))
    }
  }
}
