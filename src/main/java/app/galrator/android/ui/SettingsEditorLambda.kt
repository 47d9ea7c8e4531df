/*
 * Draws the summary rows on the settings screen for playback, the AI editor and AI editing, chosen
 * by classId. Each subtitle is built from the current settings values and from the shared blocked
 * state, whose type depends on the row. It holds a Boolean for classId 0 and a nullable
 * ChatGPT.Session for the other rows, and a cast to the wrong type throws.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.galrator.android.Nav
import app.galrator.android.edit.ChatGPT
import app.galrator.android.model.Settings.Values
import kotlin.math.abs
import kotlin.collections.listOfNotNull

class SettingsEditorLambda(
    val nav: Nav,
    val settings: MutableState<Values>,
    // Holds the background-play flag for the playback row and the ChatGPT session for the editor rows
    val blocked: MutableState<*>,
    val classId: Int,
) {
    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                // A speed within 0.01 of 1.0 is left out of the summary. For example, 1.005 shows
                // nothing, while 1.5 shows speedText(1.5).
                val s = if (abs(settings.value.speed - 1.0f) < 0.01f) null else speedText(
                    settings.value.speed
                )
                // listOfNotNull drops the missing speed, so at normal speed the summary reads
                // "Back 10 s · Ahead 30 s". When blocked is true, that text is replaced entirely.
                val s1 = if (blocked.value as Boolean) "Background play blocked" else listOfNotNull(
                    s,
                    "Back ${settings.value.skipBack} s",
                    "Ahead ${settings.value.skipForward} s"
                ).joinToString(separator = " \u00b7 ")
                val onClick = remember(nav) { CommonNavLambda(27, nav) }
                SettingsLink(
                    title = "Playback",
                    subtitle = s1,
                    onClick = onClick
                )
            }
            1 -> {
                var s = if (settings.value.editor == "gemini") "Gemini" else "ChatGPT"
                val value = settings.value
                val gpt = ChatGPT
                // The status suffix appears only when editorReady fails. Gemini then reports a
                // missing key, and ChatGPT reports either a paid plan need, when a session exists,
                // or that no one is signed in, when the session is null.
                if (!editorReady(value, ChatGPT.planAllowed(blocked.value as ChatGPT.Session?))) {
                    s = if (settings.value.editor == "gemini") "Gemini \u00b7 No key yet" else if (blocked.value != null) "ChatGPT \u00b7 Needs a paid plan" else "ChatGPT \u00b7 Not signed in"
                }
                val onClick = remember(nav) { CommonNavLambda(11, nav) }
                SettingsLink(
                    title = "AI editor",
                    subtitle = s,
                    onClick = onClick
                )
            }
            else -> {
                val value = settings.value
                val gpt = ChatGPT
                // "On" or "Paused" is shown only when the editor is ready and transcription is
                // ready too. Anything else shows "Not set up".
                val s =
                    if (editorReady(value, ChatGPT.planAllowed(blocked.value as ChatGPT.Session?)) && settings.value.transcriptionReady) {
                        if (settings.value.autoSkip) "On" else "Paused"
                    } else "Not set up"
                val onClick = remember(nav) { WelcomeScreenNavLambda(2, nav) }
                SettingsLink(
                    title = "AI editing",
                    subtitle = s,
                    onClick = onClick
                )
            }
        }
    }
}
