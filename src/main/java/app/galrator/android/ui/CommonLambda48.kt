/*
 * Re-invokes AddSquare for classId 0 or HiddenRowGuard otherwise, passing the saved callback f1
 * and the changed mask f2 with bit 0 set to force recomposition.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// classId selects which composable this restart lambda calls again.
class CommonLambda48(val f2: Int, val classId: Int, val f1: Function0<Unit>) :
    Function2<Composer?, Int, Unit> {
  public override fun invoke(p1: Composer?, p2: Int) {
    when (classId) {
      0 -> AddSquare(f1, p1, updateChangedFlags(f2 or 1))
      else -> HiddenRowGuard(f1, p1, updateChangedFlags(f2 or 1))
    }
  }
}
