/*
 * Finishes a pending ChatGPT sign-in using the returned URL and goes back on success. Any other
 * failure is recorded under one label and its message is shown.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState

import app.galrator.android.Nav
import app.galrator.android.edit.ChatGPT
import app.galrator.android.edit.ChatGPT.Pending
import app.galrator.android.model.Problems

internal suspend fun signInHandle(pending: Pending, url: String, nav: Nav, message: MutableState<String?>, finishing: MutableState<Boolean>) {
    runCatching { ChatGPT.finish(pending, url) }
        .onSuccess { nav.back() }
        .onFailure {
            // An unsupported plan just leaves the screen instead of being reported.
            if (it.message == "Your ChatGPT plan can't be used here. OpenAI allows it on Go, Plus, Pro and Business plans. Gemini works with a free key.") nav.back()
            else {
                Problems.note("ChatGPT sign-in", it)
                // Falls back to a fixed text when the exception carries no message.
                message.value = it.message ?: "Sign-in failed."
                // Clearing the flag after a failure ends the in-progress state so another attempt
                // can start.
                finishing.value = false
            }
        }
}
