/*
 * Re-invokes one of four composables, chosen by classId. It uses two untyped values f0 and f2, a
 * Boolean f1, a function f3 and the changed mask f4, which gets bit 0 set so the callee
 * recomposes. No branch takes a defaults mask.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.graphics.vector.ImageVector
import app.galrator.android.play.PlayerHub

// classId selects which composable this restart lambda calls again.
class ControlRestart(
    val f0: Any?,
    val f1: Boolean,
    val f2: Any?,
    val f3: Function<*>,
    val f4: Int,
    val classId: Int,
) {
  /**
   * Puts subtitle in f2 and onChange in f3 with classId 3, so SheetSwitch receives title,
   * subtitle, checked and onChange in that order.
   */
  constructor(title: String, subtitle: String, checked: Boolean, onChange: Function1<*, *>, changed: Int) :
      this(title, checked, subtitle, onChange, changed, 3)

  /**
   * Stores content in f2 and onClick in f3 with classId 2; IconSpot takes them back in the reverse
   * order, callback before content.
   */
  constructor(label: String, flag: Boolean, onClick: Function0<Unit>, content: ComposableLambda, changed: Int) :
      this(label, flag, content, onClick, changed, 2)

  @Composable
  operator fun invoke() {
    when (classId) {
      0 -> SwipeButton(
          f0 as String,
          f1,
          f2 as ImageVector,
          f3 as Function0<Unit>,
      )
      1 -> BottomBar(
          f0 as PlayerHub.Ui,
          f1,
          f2 as Function1<Any?, Unit>,
          f3 as Function0<Unit>,
      )
      2 -> IconSpot(
          f0 as String,
          f1,
          f3 as Function0<Unit>,
          f2 as @Composable () -> Unit,
      )
      else -> SheetSwitch(
          f0 as String,
          f2 as String,
          f1,
          f3 as (Boolean) -> Unit,
      )
    }
  }
}
