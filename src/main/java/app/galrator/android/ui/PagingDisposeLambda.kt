/*
 * Builds the onDispose result for a DisposableEffect over an array of jobs. Both branches return
 * the same handler type and differ only in the mode passed with the array: 1 for classId 0, 0
 * otherwise.
 */
package app.galrator.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import kotlinx.coroutines.Job

class PagingDisposeLambda(
    val arg0: Array<Job?>,
    val classId: Int,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return when (classId) {
            0 -> scope.onDispose { arg0.forEach { it?.cancel() } }
            else -> scope.onDispose { arg0.forEach { it?.cancel() } }
        }
    }
}
