/*
 * Moves through the screen stack that App shows. push stacks a screen, open returns to a screen
 * already on the stack or else stacks it, back drops the top one. A screen that leaves the stack
 * has its saved state forgotten through the callback App passes in.
 */
package app.galrator.android

import androidx.compose.runtime.snapshots.SnapshotStateList
import app.galrator.android.model.Episode
import app.galrator.android.ui.Pane
import app.galrator.android.ui.reopenPane

class Nav(private val stack: SnapshotStateList<Screen>, private val forget: (String) -> Unit) {
    fun push(screen: Screen) {
        stack += screen
    }

    fun open(screen: Screen) {
        val at = stack.indexOf(screen)
        if (at < 0) return push(screen)
        while (stack.size > at + 1) forget(stack.removeAt(stack.lastIndex).toString())
    }

    fun back() {
        if (stack.size > 1) forget(stack.removeAt(stack.lastIndex).toString())
    }

    /** Opens Playing on its transcript pane, starting [episode] unless it is already [playing]. */
    fun openReader(episode: Episode, playing: Boolean) {
        reopenPane = Pane.Transcript
        if (!playing) Actions.play(episode, false)
        open(Screen.Playing)
    }
}
