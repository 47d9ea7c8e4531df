/*
 * Re-invokes RowDivider for classId 0 or Magnifier otherwise, rewrapping the stored Float f0 as a
 * Dp. f1 is the changed mask, forced with bit 0, and f2 is the defaults mask.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.unit.Dp

// classId selects which composable this restart lambda calls again.
class CommonLambda6(val f0: Float, val f1: Int, val f2: Int, val classId: Int) :
    Function2<Composer?, Int, Unit> {
  public override fun invoke(p1: Composer?, p2: Int) {
    when (classId) {
      0 -> RowDivider(Dp(f0), p1, updateChangedFlags(f1 or 1), f2)
      else -> Magnifier(Dp(f0), p1, updateChangedFlags(f1 or 1), f2)
    }
  }
}
