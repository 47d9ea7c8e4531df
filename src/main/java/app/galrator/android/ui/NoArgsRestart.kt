/*
 * Re-invokes one of six composables that take no arguments, chosen by classId. The only saved
 * state is the changed mask f0 of the compiled form, no longer passed on.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import app.galrator.android.FeedbackBar

// classId selects which composable this restart lambda calls again.
class NoArgsRestart(val f0: Int, val classId: Int) {
  @Composable
  operator fun invoke() {
    when (classId) {
      0 -> BackArrow()
      1 -> FeedbackBar()
      2 -> FeedbackBar()
      3 -> HeadphonesRow()
      4 -> SheetDivider()
      else -> Credits()
    }
  }
}
