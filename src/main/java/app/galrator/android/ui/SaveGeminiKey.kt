/*
 * Saves a Gemini key only after a model-list request made with it succeeds, then clears the input
 * and goes back; on failure it records the problem, hides feedback and shows the error.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState
import app.galrator.android.ActionById
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.edit.Gemini
import app.galrator.android.model.Problems

internal suspend fun saveGeminiKey(
    k: String,
    nav: Nav,
    key: MutableState<String>,
    message: MutableState<String?>,
    checking: MutableState<Boolean>,
) {
    // Loading the model list checks that the key is accepted.
    runCatching { Gemini.loadModels(k) }
        .onSuccess {
            GalratorApp.app.settings.update { it.copy(geminiKey = k) }
            key.value = ""
            Feedback.show("Gemini key saved.")
            nav.back()
        }
        .onFailure {
            Problems.note("Gemini key check", it)
            Feedback.onMain { ActionById(13)() }
            // An exception with no message gets a fixed text, and checking is reset to false.
            message.value = it.message ?: "Google didn't accept that key."
            checking.value = false
        }
}
