/*
 * Re-renders one of three composables, Header, NoticeSheet or StepRow, with arguments captured at
 * construction. Each public constructor fixes classId by its parameter types and stores its
 * arguments in the shared slots first, callback, second and third. invoke casts those slots back
 * in the order the chosen composable expects, so a mismatched type throws ClassCastException.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import app.galrator.android.model.Analysis
import app.galrator.android.model.Episode
import app.galrator.android.play.NoticeGate

class SectionRestart private constructor(
    private val classId: Int,
    private val first: Any?,
    private val callback: () -> Any?,
    private val second: Any?,
    private val third: Any?,
    private val changed: Int,
) {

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

    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                Header(first as String, { callback() }, second as String, third as @Composable () -> Unit)
            }
            1 -> {
                NoticeSheet(first as Episode, second as Analysis, third as NoticeGate.Ticket, callback)
            }
            else -> {
                StepRow(first as String, second as String, { callback() }, { (third as () -> Any?)() })
            }
        }
    }
}
