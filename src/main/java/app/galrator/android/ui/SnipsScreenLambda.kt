/*
 * Supplies the bodies of small composable lambdas: one class switches on a constructor id to emit
 * either a Note or a TextMMD label. Callers pass a scope or string; the Composer and the Int of
 * change flags of the compiled form default to the current composer and 0, and every branch casts
 * them in that order, so a wrong type throws ClassCastException. Each branch composes its content
 * unless the flags show nothing changed and the composer is skipping. The companion holds one
 * shared instance per id.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calralin.mmd.components.text.TextMMD

/**
 * Shared body for several composable lambdas; [classId] selects which content is emitted.
 * Each body skips itself when its inputs are unchanged and the composer allows skipping.
 */
class SnipsScreenLambda(
    private val classId: kotlin.Int,
) {
    /**
     * There are eleven shared instances, with ids 0 to 10. Ids 0 and 4 expect a LazyItemScope as
     * the first argument, id 6 expects a String, and the rest expect a RowScope.
     */
    companion object {
        @JvmField
        val noSnipsNote = SnipsScreenLambda(0)

        @JvmField
        val saveKeyLabel = SnipsScreenLambda(1)

        @JvmField
        val removeKeyLabel = SnipsScreenLambda(2)

        @JvmField
        val batterySettingsLabel = SnipsScreenLambda(3)

        @JvmField
        val noSettingsFoundNote = SnipsScreenLambda(4)

        @JvmField
        val connectLabel = SnipsScreenLambda(5)

        @JvmField
        val messageNote = SnipsScreenLambda(6)

        @JvmField
        val disconnectLabel = SnipsScreenLambda(7)

        @JvmField
        val saveNameLabel = SnipsScreenLambda(8)

        @JvmField
        val addPodcastLabel = SnipsScreenLambda(9)

        @JvmField
        val setUpAiLabel = SnipsScreenLambda(10)
    }

    /**
     * The when picks the branch from classId; 10 and any id outside 0..9 take the else branch.
     */
    @Composable
    operator fun invoke(
        p1: Any?,
        p2: Any? = currentComposer,
        p3: Any? = 0,
    ): Any = when (this.classId) {
        0 -> {
            p1 as LazyItemScope
            p2 as Composer
            p3 as kotlin.Int

            // Skips only when p3 masked with 0x11 equals exactly 16 and the composer is skipping;
            // for example, p3 = 16 skips on a skipping pass, while p3 = 17 or p3 = 0 always
            // composes.
            if (p3 and 0x11 != 16 || !p2.skipping) {
                Note("No snips. In the player, choose More \u203a Snip this moment.")
            } else {
                // Jumps past this group without composing, so the output from the previous
                // composition stays in place.
                p2.skipToGroupEnd()
            }
        }
        1 -> {
            p1 as RowScope
            p2 as Composer
            p3 as kotlin.Int

            if (p3 and 0x11 != 16 || !p2.skipping) {
                TextMMD("Save")
            } else {
                p2.skipToGroupEnd()
            }
        }
        2 -> {
            p1 as RowScope
            p2 as Composer
            p3 as kotlin.Int

            if (p3 and 0x11 != 16 || !p2.skipping) {
                TextMMD("Remove saved key")
            } else {
                p2.skipToGroupEnd()
            }
        }
        3 -> {
            p1 as RowScope
            p2 as Composer
            p3 as kotlin.Int

            if (p3 and 0x11 != 16 || !p2.skipping) {
                TextMMD("Open battery settings")
            } else {
                p2.skipToGroupEnd()
            }
        }
        4 -> {
            p1 as LazyItemScope
            p2 as Composer
            p3 as kotlin.Int

            if (p3 and 0x11 != 16 || !p2.skipping) {
                // Unlike id 0, this adds 8 dp of top padding and passes 54 and 0 as the trailing
                // Int arguments.
                Note("No settings found", Modifier.padding(top = 8.dp))
            } else {
                p2.skipToGroupEnd()
            }
        }
        5 -> {
            p1 as RowScope
            p2 as Composer
            p3 as kotlin.Int

            if (p3 and 0x11 != 16 || !p2.skipping) {
                TextMMD("Connect")
            } else {
                p2.skipToGroupEnd()
            }
        }
        6 -> {
            p1 as String
            p2 as Composer
            // The note text arrives as p1 instead of being fixed, so a change to it must be
            // tracked in the flags.
            var changed = p3 as kotlin.Int

            // Record whether the text changed unless the caller already supplied that bit.
            if (changed and 6 == 0) {
                // Sets 4 when the composer reports that p1 differs from the last composition, else
                // 2; for example, p3 = 16 with the same text gives 18.
                changed = changed.or(if (p2.changed(p1)) 4 else 2)
            }

            // Skips only when the masked flags equal 18: p3 = 16 with unchanged text gives 18 and
            // skips on a skipping pass, while changed text gives 20, whose mask of 16 forces
            // composition.
            if (changed and 19 != 18 || !p2.skipping) {
                // Forwards only the flag bits 2, 4 and 8, which include the text-change state set
                // above, as Note's flag argument.
                Note(p1)
            } else {
                p2.skipToGroupEnd()
            }
        }
        7 -> {
            p1 as RowScope
            p2 as Composer
            p3 as kotlin.Int

            if (p3 and 0x11 != 16 || !p2.skipping) {
                TextMMD("Disconnect")
            } else {
                p2.skipToGroupEnd()
            }
        }
        8 -> {
            p1 as RowScope
            p2 as Composer
            p3 as kotlin.Int

            if (p3 and 0x11 != 16 || !p2.skipping) {
                // Emits the same Save label as id 1, but through a separate instance.
                TextMMD("Save")
            } else {
                p2.skipToGroupEnd()
            }
        }
        9 -> {
            p1 as RowScope
            p2 as Composer
            p3 as kotlin.Int

            if (p3 and 0x11 != 16 || !p2.skipping) {
                TextMMD("Add a podcast")
            } else {
                p2.skipToGroupEnd()
            }
        }
        else -> {
            // Reached for id 10 and any other unlisted id; emits the label for setting up AI
            // editing.
            p1 as RowScope
            p2 as Composer
            p3 as kotlin.Int

            if (p3 and 0x11 != 16 || !p2.skipping) {
                TextMMD("Set up AI editing")
            } else {
                p2.skipToGroupEnd()
            }
        }
    }
}
