/*
 * Re-invokes RowDivider for classId 0 or Magnifier otherwise, rewrapping the stored Float f0 as a
 * Dp. f1 is the changed mask, forced with bit 0, and f2 is the defaults mask.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

// classId selects which composable this restart lambda calls again.
class SizedRestart(val f0: Float, val f1: Int, val f2: Int, val classId: Int) {
  @Composable
  operator fun invoke() {
    when (classId) {
      0 -> RowDivider(Dp(f0))
      else -> Magnifier(Dp(f0))
    }
  }
}
