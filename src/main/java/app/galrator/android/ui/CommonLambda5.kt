/*
 * Re-invokes PillButton, SwitchRow or Trace.ScripturePill, chosen by classId, from seven saved
 * arguments. f5 is the changed mask, which gets bit 0 set to force recomposition, and f6 is the
 * defaults mask, passed through unchanged. The generic fields f0, f1 and f4 are cast back to each
 * branch's own parameter types.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.tracing.Trace

// classId selects which composable this restart lambda calls again.
class CommonLambda5(
    val f0: Any?,
    val f1: Any?,
    val f2: Boolean,
    val f3: Boolean,
    val f4: Function<*>,
    val f5: Int,
    val f6: Int,
    val classId: Int,
) : Function2<Composer?, Int, Unit> {
  /**
   * Maps onOtherClick to f0, modifier to f1 and onClick to f4 with classId 2, the slots the last
   * branch casts back.
   */
  constructor(
      first: Boolean,
      second: Boolean,
      onClick: Function0<Unit>,
      onOtherClick: Function0<Unit>,
      modifier: Modifier,
      changed: Int,
      defaults: Int,
  ) : this(onOtherClick, modifier, first, second, onClick, changed, defaults, 2)

  public override fun invoke(p1: Composer?, p2: Int) {
    when (classId) {
      0 -> PillButton(
          f0 as String,
          f1 as Modifier?,
          f2,
          f3,
          f4 as Function0<Unit>,
          p1,
          updateChangedFlags(f5 or 1),
          f6,
      )
      1 -> SwitchRow(
          f0 as String,
          f1 as String,
          f2,
          f3,
          f4 as Function1<Any?, Unit>,
          p1,
          updateChangedFlags(f5 or 1),
          f6,
      )
      else -> Trace.ScripturePill(
          f2,
          f3,
          f4 as Function0<Unit>,
          f0 as Function0<Unit>,
          f1 as Modifier?,
          p1,
          updateChangedFlags(f5 or 1),
          f6,
      )
    }
  }
}
