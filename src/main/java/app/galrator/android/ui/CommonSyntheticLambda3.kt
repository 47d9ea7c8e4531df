/*
 * Re-renders one of three composables, Header, NoticeSheet or StepRow, with arguments captured at
 * construction. Each public constructor fixes classId by its parameter types and stores its
 * arguments in the shared slots first, callback, second and third. invoke casts those slots back
 * in the order the chosen composable expects, so a mismatched type throws ClassCastException.
 */
package app.galrator.android.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import app.galrator.android.model.Analysis
import app.galrator.android.model.Episode
import app.galrator.android.play.NoticeGate

class CommonSyntheticLambda3 private constructor(
    private val classId: Int,
    private val first: Any?,
    private val callback: () -> Any?,
    private val second: Any?,
    private val third: Any?,
    private val changed: Int,
) : (Any?, Any?) -> Any {

    /**
     * Sets classId to 1. Episode, analysis and ticket fill first, second and third, and function
     * becomes the callback passed to NoticeSheet.
     */
    constructor(episode: Episode, analysis: Analysis, ticket: NoticeGate.Ticket, function: () -> Any?, changed: Int) : this(
        1,
        episode,
        function,
        analysis,
        ticket,
        changed
    )

    /**
     * Sets classId to 2, which takes the else branch. text1 is StepRow's second String, and
     * function1 is the extra callback passed after callback.
     */
    constructor(text: String, text1: String, function: () -> Any?, function1: () -> Any?, changed: Int) : this(
        2,
        text,
        function,
        text1,
        function1,
        changed
    )

    /**
     * Sets classId to 0. function1 takes two arguments and is passed to Header as its last
     * argument before the composer.
     */
    constructor(text: String, function: () -> Any?, text1: String, function1: (Any?, Any?) -> Any, changed: Int) : this(
        0,
        text,
        function,
        text1,
        function1,
        changed
    )

    override fun invoke(composer: Any?, flags: Any?): Any {
        when (classId) {
            0 -> {
                val impl = composer as ComposerImpl
                flags as Int
                // As in the other branches, bit 0 of changed is set first, so changed = 2 becomes
                // 3.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                Header(first as String, callback, second as String, third as (Any?, Any?) -> Any?, impl, updateChangedFlags)
                return kotlin.Unit
            }
            1 -> {
                val impl = composer as ComposerImpl
                flags as Int
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                NoticeSheet(first as Episode, second as Analysis, third as NoticeGate.Ticket, callback, impl, updateChangedFlags)
                return kotlin.Unit
            }
            else -> {
                val impl = composer as ComposerImpl
                flags as Int
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                StepRow(first as String, second as String, callback, third as () -> Any?, impl, updateChangedFlags)
                return kotlin.Unit
            }
        }
    }
}
