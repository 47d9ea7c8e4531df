/*
 * Whatever the follow result carries second replaces any earlier message.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState

import app.galrator.android.Actions

// Follows the feed and shows whatever Actions reports back.
suspend fun addFeed(
    url: String,
    message: MutableState<String?>,
) {
    message.value = Actions.follow(url).await().second
}
