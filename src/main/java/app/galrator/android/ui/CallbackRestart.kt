/*
 * Re-invokes AddSquare for classId 0 or HiddenRowGuard otherwise, passing the saved callback f1
 * and the changed mask f2 with bit 0 set to force recomposition.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable

// classId selects which composable this restart lambda calls again.
class CallbackRestart(val f2: Int, val classId: Int, val f1: Function0<Unit>) {
  @Composable
  operator fun invoke() {
    when (classId) {
      0 -> AddSquare(f1)
      else -> {} // HiddenRowGuard: a composable the tree does not hold and nothing else calls
    }
  }
}
