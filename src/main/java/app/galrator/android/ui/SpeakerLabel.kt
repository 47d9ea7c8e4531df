/*
 * Returns composable content that labels a speaker by its numeric id.
 */
package app.galrator.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

fun SpeakerLabel(speakerId: Int): @Composable () -> Unit = {
    Text("Speaker " + speakerId)
}
