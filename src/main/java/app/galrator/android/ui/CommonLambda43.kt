/*
 * Re-invokes one of six composables that take no arguments, chosen by classId. The only saved
 * state is the changed mask f0, and setting its bit 0 forces the callee to recompose.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.tracing.Trace

// classId selects which composable this restart lambda calls again.
class CommonLambda43(val f0: Int, val classId: Int) : Function2<Composer?, Int, Unit> {
  public override fun invoke(p1: Composer?, p2: Int) {
    when (classId) {
      0 -> BackArrow(updateChangedFlags(f0 or 1), p1)
      1 -> Trace.FeedbackBar(updateChangedFlags(f0 or 1), p1)
      2 -> Trace.FeedbackBar(updateChangedFlags(f0 or 1), p1)
      3 -> HeadphonesRow(updateChangedFlags(f0 or 1), p1)
      4 -> SheetDivider(updateChangedFlags(f0 or 1), p1)
      else -> Credits(updateChangedFlags(f0 or 1), p1)
    }
  }
}
