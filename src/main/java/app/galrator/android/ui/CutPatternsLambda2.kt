/*
 * Wraps one CutStrip call in a two-argument function that Compose can call again with a new
 * Composer, reusing the start, end, skips and modifier captured at construction.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

import app.galrator.android.play.Skip

class CutPatternsLambda2(
    private val start: Double,
    private val end: Double,
    private val skips: List<Skip>,
    private val modifier: Modifier,
    private val changed: Int,
    private val classId: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Both branches make the same call. The second argument is ignored; changed or 1 sets the
     * lowest flag bit before updateChangedFlags, and Unit is returned.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = when (this.classId) {
        0 -> {
            val l = Unit
            CutStrip(
                start,
                end,
                skips,
                modifier,
                p1 as Composer,
                updateChangedFlags(changed or 1))
            l
        }
        else -> {
            val l = Unit
            CutStrip(
            start,
            end,
            skips,
            modifier,
            p1 as Composer,
            updateChangedFlags(changed or 1))
            l
        }
    }
}
