/*
 * Wraps one CutStrip call in a composable function object that can be called again, reusing the
 * start, end, skips and modifier captured at construction.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.galrator.android.play.Skip

class CutStripRestart(
    private val start: Double,
    private val end: Double,
    private val skips: List<Skip>,
    private val modifier: Modifier,
    private val changed: Int,
    private val classId: Int
) {
    /**
     * Both branches make the same call, and Unit is returned.
     */
    @Composable
    operator fun invoke(): Any? = when (this.classId) {
        0 -> {
            val l = Unit
            CutStrip(
                start,
                end,
                skips,
                modifier)
            l
        }
        else -> {
            val l = Unit
            CutStrip(
            start,
            end,
            skips,
            modifier)
            l
        }
    }
}
