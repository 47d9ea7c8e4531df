/*
 * Loads ChatGPT models only when a session exists and no models are held yet.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState
import app.galrator.android.edit.ChatGPT

internal suspend fun loadChatGptModels(session: MutableState<ChatGPT.Session?>, models: MutableState<List<ChatGPT.Model>>) {
    if (session.value != null && models.value.isEmpty()) ChatGPT.loadModels()
}
