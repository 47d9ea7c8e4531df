/*
 * Re-invokes PillButton, SwitchRow or ScripturePill, chosen by classId, from seven saved
 * arguments. f5 is the changed mask, which gets bit 0 set to force recomposition, and f6 is the
 * defaults mask, passed through unchanged. The generic fields f0, f1 and f4 are cast back to each
 * branch's own parameter types.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// classId selects which composable this restart lambda calls again.
class PillRestart(
    val f0: Any?,
    val f1: Any?,
    val f2: Boolean,
    val f3: Boolean,
    val f4: Function<*>,
    val f5: Int,
    val f6: Int,
    val classId: Int,
) {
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

  @Composable
  operator fun invoke() {
    when (classId) {
      0 -> PillButton(
          f0 as String,
          (f1 as Modifier?) ?: Modifier,
          f2,
          f3,
          f4 as Function0<Unit>,
      )
      1 -> SwitchRow(
          f0 as String,
          f1 as String,
          f2,
          f3,
          f4 as (Boolean) -> Unit,
      )
      else -> ScripturePill(
          f2,
          f3,
          f4 as Function0<Unit>,
          f0 as Function0<Unit>,
          (f1 as Modifier?) ?: Modifier,
      )
    }
  }
}
