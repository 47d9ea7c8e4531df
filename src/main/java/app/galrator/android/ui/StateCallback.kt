/*
 * Builds many small Compose callbacks from one class, where classId picks the branch that runs and
 * state is the only captured value. Some branches store incoming text in state, trimmed, truncated
 * or as typed. Others read state to set accessibility text or a layer's alpha, or to return a
 * derived value. Two branches fill a paged list with fixed settings rows plus one that depends on
 * a key. The last branch draws a bottom border line. Each branch casts state and arg to its own
 * expected types, so a classId must be paired with a state holding the matching type, or the cast
 * throws ClassCastException when invoked.
 */
package app.galrator.android.ui

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import app.galrator.android.Actions
import app.galrator.android.GalratorApp
import app.galrator.android.edit.SnipExport
import app.galrator.android.model.Settings
import app.galrator.android.play.NoticeGate
import app.galrator.android.play.PlayerHub

/**
 * The instance is tied to one branch for life, because classId is fixed at construction and never
 * changes.
 */
class StateCallback(
    private val state: MutableState<Any?>,
    private val classId: Int,
) : Function1<Any?, Any?> {
    /**
     * Returns a computed value for branches 0, 2 and 13 and Unit for every other branch; arg's
     * expected type also differs per branch.
     */
    override fun invoke(arg: Any?): Any? {
        val unit = Unit
        when (classId) {
            0 -> {
                // State must hold Settings.Values here, and arg must be an Int; the result is
                // whatever tabOn returns, passed through unchanged.
                return (state.value as Settings.Values).tabOn(arg as Int)
            }

            // The label is re-read from playing on each semantics pass: playing false gives
            // "Play", playing true gives "Pause".
            1 -> {
                (arg as SemanticsConfiguration).contentDescription =
                    if (!(state.value as PlayerHub.Loaded).playing) "Play" else "Pause"
                return unit
            }

            2 -> {
                // The safe call lets a null ticket pass a null id to the constructed object
                // instead of throwing.
                val ticketId = (state.value as NoticeGate.Ticket?)?.id
                return object : DisposableEffectResult {
                    override fun dispose() = Actions.cancelNotice(ticketId)
                }
            }

            3 -> {
                // Writing a MutableState makes composables that read state recompose with the new
                // Sheet.
                state.value = arg as Sheet
                return unit
            }

            4 -> {
                (arg as SemanticsConfiguration).contentDescription =
                    "Back ${(state.value as Settings.Values).skipBack} seconds"
                return unit
            }

            5 -> {
                (arg as SemanticsConfiguration).contentDescription =
                    "Forward ${(state.value as Settings.Values).skipForward} seconds"
                return unit
            }

            6 -> {
                // Stores the text exactly as received, with no trimming, unlike branches 8, 10 and
                // 17.
                state.value = arg as String
                return unit
            }

            7 -> {
                state.value = arg as String
                return unit
            }

            8 -> {
                // The stored value never has leading or trailing whitespace; " abc " is stored as
                // "abc".
                state.value = (arg as String).trim()
                return unit
            }

            9 -> {
                // Rows appear in call order, and the ten fixed rows are always added, so the list
                // has 10 or 11 items.
                val scope = arg as PagedScope
                scope.item(content = SettingsScreensSingletons.groqFreeKeyIntro)
                scope.item(content = SettingsScreensSingletons.groqNoCardNote)
                scope.item(content = SettingsScreensSingletons.groqStepsLinkNote)
                scope.item(content = SettingsScreensSingletons.groqStep1)
                scope.item(content = SettingsScreensSingletons.groqStep2)
                scope.item(content = SettingsScreensSingletons.groqStep3)
                scope.item(content = SettingsScreensSingletons.groqMessageKeyTip)
                scope.item(content = SettingsScreensSingletons.groqStep4)
                scope.item(content = SettingsScreensSingletons.groqDailyLimitNote)
                scope.item(content = SettingsScreensSingletons.groqLimitWaitNote)
                // Extra row only once a Groq key has been entered
                if (!(state.value as Settings.Values).groqKey.isBlank()) {
                    scope.item(content = SettingsScreensSingletons.groqRemoveKeyButton)
                }
                return unit
            }

            10 -> {
                state.value = (arg as String).trim()
                return unit
            }

            11 -> {
                // Thirteen fixed rows are always emitted, and a fourteenth is added when the
                // Gemini key holds any non-whitespace text.
                val scope = arg as PagedScope
                scope.item(content = SettingsScreensSingletons.geminiFreeKeyIntro)
                scope.item(content = SettingsScreensSingletons.geminiStudioKeyNote)
                scope.item(content = SettingsScreensSingletons.geminiStepsLinkNote)
                scope.item(content = SettingsScreensSingletons.geminiStep1)
                scope.item(content = SettingsScreensSingletons.geminiStep2)
                scope.item(content = SettingsScreensSingletons.geminiNoCardNote)
                scope.item(content = SettingsScreensSingletons.geminiStep3)
                scope.item(content = SettingsScreensSingletons.geminiMessageKeyTip)
                scope.item(content = SettingsScreensSingletons.geminiStep4)
                scope.item(content = SettingsScreensSingletons.geminiDailyLimitNote)
                scope.item(content = SettingsScreensSingletons.geminiLimitWaitNote)
                scope.item(content = SettingsScreensSingletons.geminiDataUseNote)
                scope.item(content = SettingsScreensSingletons.geminiDataSentNote)
                // Extra row only once a Gemini key has been entered
                if (!(state.value as Settings.Values).geminiKey.isBlank()) {
                    scope.item(content = SettingsScreensSingletons.geminiRemoveKeyButton)
                }
                return unit
            }

            12 -> {
                state.value = arg as String
                return unit
            }

            13 -> {
                // State holds a String here and becomes groqKey; copy returns new Values with only
                // transcriber and groqKey changed.
                return (arg as Settings.Values).copy(transcriber = "groq", groqKey = state.value as String)
            }

            14 -> {
                // Single line, at most 40 characters
                state.value = (arg as String).replace("\n", "").take(40)
                return unit
            }

            15 -> {
                (arg as SemanticsConfiguration).contentDescription =
                    if (!(state.value as Boolean)) "Play the chosen lines" else "Pause"
                return unit
            }

            16 -> {
                // A null Uri skips the whole block, so state keeps its previous message.
                val uri = arg as Uri?
                if (uri != null) {
                    // runCatching turns any exception from connectObsidian into a failed Result,
                    // so a bad folder sets a message instead of throwing out of the callback.
                    val result = runCatching { SnipExport.connectObsidian(uri) }
                    // Success is captured before fold, because fold reduces the result to a
                    // message string.
                    val chosen = result.isSuccess
                    // On failure, the exception message is shown, or a fixed fallback when the
                    // message is null.
                    state.value = result.fold(
                        onSuccess = { "Snips will be saved in ${GalratorApp.settings.v.obsidianFolderName}." },
                        onFailure = { it.message ?: "Couldn't use that folder." },
                    )
                    // Feedback is shown only on success; a failure is reported only through the
                    // text stored in state.
                    if (chosen) {
                        Feedback.show("Obsidian folder chosen.")
                    }
                }
                return unit
            }

            17 -> {
                state.value = (arg as String).trim()
                return unit
            }

            18 -> {
                state.value = arg as String
                return unit
            }

            19 -> {
                (arg as SemanticsConfiguration).stateDescription =
                    if (state.value as Boolean) "Following playback" else "Reading"
                return unit
            }

            20 -> {
                (arg as GraphicsLayerScope).alpha = (state.value as Number).toFloat()
                return unit
            }

            21 -> {
                (arg as GraphicsLayerScope).alpha = (state.value as Number).toFloat()
                return unit
            }

            22 -> {
                (arg as GraphicsLayerScope).alpha = (state.value as Number).toFloat()
                return unit
            }

            else -> {
                // Every classId not listed above, including negative ones, reaches this draw
                // branch.
                val scope = arg as ContentDrawScope
                // The content is drawn first so the line is painted on top of it.
                scope.drawContent()
                with(scope) {
                    // toPx converts the stroke's Dp width to pixels using the draw scope's
                    // density.
                    val strokeWidth = (state.value as BorderStroke).width.toPx()
                    // Line along the bottom edge, kept fully inside the bounds
                    val y = size.height - strokeWidth / 2
                    drawLine(
                        (state.value as BorderStroke).brush,
                        Offset(0.0f, y),
                        Offset(size.width, y),
                        strokeWidth,
                    )
                }
                return unit
            }
        }
    }
}
