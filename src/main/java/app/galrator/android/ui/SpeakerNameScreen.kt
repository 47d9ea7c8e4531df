/*
 * Names one speaker of an episode's transcript. Save renames the speaker in the episode's analysis
 * (Speakers.rename) and saves the analysis, so the transcript shows the new name, then goes back.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.edit.Speakers
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.text_field.TextFieldMMD

@Composable
fun SpeakerNameScreen(nav: Nav, episodeId: String, speaker: Int) {
    val lib = GalratorApp.lib
    // The transcript that opened this screen has the analysis loaded already.
    val current = remember(episodeId, speaker) {
        lib.analysis(episodeId)?.speakers?.firstOrNull { it.id == speaker }?.name ?: ""
    }
    val name = rememberSaveable { mutableStateOf(current) }
    Column(Modifier.fillMaxSize()) {
        Header("Speaker's name", nav::back, "Back") {}
        TextFieldMMD(
            name.value,
            { name.value = it },
            Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 12.dp),
            placeholder = SpeakerLabel(speaker),
            singleLine = true,
        )
        ButtonMMD(
            {
                // Read again on save, so a change made meanwhile (the speakers found, say) stays.
                val analysis = lib.analysis(episodeId)
                if (analysis != null) {
                    lib.saveAnalysis(analysis.copy(speakers = Speakers.rename(analysis.speakers, speaker, name.value)))
                }
                nav.back()
            },
            Modifier.padding(horizontal = Space.Margin),
            content = ComposableSingletonsSpeakerNameScreen.saveNameLabel,
        )
    }
}
