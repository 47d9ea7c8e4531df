/*
 * Each instance draws one fixed piece of screen content, chosen by the integer id given at
 * construction. Calling an instance runs a single when on that id and emits text, notes, a button
 * or spacing. An instance holds nothing but its id, so one shared instance can be invoked from
 * many places and always draws the same piece. Button labels come from lambdas held in
 * SettingsScreensSingletons.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.galrator.android.GalratorApp

// Shared holder for several small screen pieces; each instance draws the piece picked by its id.
class FixedPiece(private val id: Int) {
    /**
     * Prebuilt instances cover every id from 0 to 23: emptySlot carries id 0 and the other fields
     * carry ids 1 to 23 in order. Callers pick a piece by using the matching field rather than
     * constructing a new object.
     */
    companion object
    {
        val removeGeminiKeyButton = FixedPiece(1)
        val groqKeyPlaceholder = FixedPiece(2)
        val groqFreeKeyIntro = FixedPiece(3)
        val groqNoCardNote = FixedPiece(4)
        val groqSetupLinkNote = FixedPiece(5)
        val groqStep1 = FixedPiece(6)
        val groqStep2 = FixedPiece(7)
        val groqStep3 = FixedPiece(8)
        val messageKeyToSelfNote = FixedPiece(9)
        val batteryStep3 = FixedPiece(10)
        val groqStep4 = FixedPiece(11)
        val groqDailyLimitNote = FixedPiece(12)
        val groqLimitWaitNote = FixedPiece(13)
        val removeGroqKeyButton = FixedPiece(14)
        val batteryRetryTitleStep1 = FixedPiece(15)
        val batteryRetryStep2 = FixedPiece(16)
        val batteryRetryStep3 = FixedPiece(17)
        val howToConnectTitle = FixedPiece(18)
        val emptySlot = FixedPiece(0)
        val welcomeTitle = FixedPiece(19)
        val welcomeIntroNote = FixedPiece(20)
        val topPaddedHairline = FixedPiece(21)
        val aiEditingTitle = FixedPiece(22)
        val spacer24 = FixedPiece(23)
    }

    /**
     * Because invoke is an operator, an instance is called like a function, as in welcomeTitle().
     * The when dispatches on id, and any id without its own branch falls through to the final
     * spacer.
     */
    @Composable
    operator fun invoke() {
        when (this.id) {
            // Id 0 emits nothing, so invoking emptySlot adds no content to the composition.
            0 -> {
            }
            
            1 -> {
                // remember returns the same click lambda on every recomposition, so OutlinedButton
                // receives an identical onClick each time; it removes the saved Gemini key. The
                // label is supplied by geminiRemoveKeyLabel.
                val onClick = remember<() -> Unit> { { GalratorApp.settings.update { it.copy(geminiKey = "") } } }
                OutlinedButton(onClick = onClick, modifier = Modifier.padding(16.dp), content = SettingsScreensSingletons.geminiRemoveKeyLabel)
            }
            
            2 -> {
                Text(text = "Paste key (gsk_…)")
            }
            
            3 -> {
                // Column stacks the title above its note so both appear as one piece from a single
                // call.
                Column {
                    SectionTitle(text = "Getting a free key")
                    Note(text = "Groq turns speech into text.")
                }
            }
            
            4 -> {
                Note(text = "The free plan needs no card.")
            }
            
            5 -> {
                Note(text = "These steps are also at castguide.example/setup, with a code to scan.")
            }
            
            6 -> {
                Note(text = "1. Go to console.groq.com and sign up.")
            }
            
            7 -> {
                Note(text = "2. Open API Keys and create a key named CompactCast.")
            }
            
            8 -> {
                Note(text = "3. Copy the key. It starts with gsk_ and is shown once.")
            }
            
            9 -> {
                Note(text = "Message the key to yourself to copy it onto this phone.")
            }
            
            10 -> {
                Note(text = "3. Choose Don’t optimize, then Done.")
            }
            
            11 -> {
                Note(text = "4. Paste it in the box above and tap Save.")
            }
            
            12 -> {
                Note(text = "The free plan is about 8 hours of audio a day.")
            }
            
            13 -> {
                Note(text = "CompactCast waits if you reach that.")
            }
            
            14 -> {
                // This follows the same pattern as id 1 for the saved Groq key, but groqRemoveKeyLabel
                // supplies the button's label.
                val onClick = remember<() -> Unit> { { GalratorApp.settings.update { it.copy(groqKey = "") } } }
                OutlinedButton(onClick = onClick, modifier = Modifier.padding(16.dp), content = SettingsScreensSingletons.groqRemoveKeyLabel)
            }
            
            15 -> {
                Column {
                    SectionTitle(text = "In Battery optimization")
                    Note(text = "1. Tap Not optimized, then All apps.")
                }
            }
            
            16 -> {
                Note(text = "2. Tap Podcasts, choose Optimize, then Done.")
            }
            
            17 -> {
                Note(text = "3. Tap Podcasts, choose Don’t optimize, then Done.")
            }
            
            18 -> {
                SectionTitle(text = "How to connect")
            }
            
            19 -> {
                // The explicit fontSize and fontWeight arguments take precedence over the matching
                // fields of titleLarge. The padding is 16 dp on three sides and only 4 dp below.
                Text(text = "A calm podcast player", modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp), fontSize = 24.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            }
            
            20 -> {
                Note(text = "Follow your shows. New episodes download and wait in My Feed, with each show's own chapters and transcript.")
            }
            
            21 -> {
                // Hairline gets 12 dp of top padding only, so this call leaves its sides and
                // bottom unpadded.
                Hairline(modifier = Modifier.padding(top = 12.dp))
            }
            
            22 -> {
                SectionTitle(text = "AI editing, if you want it")
            }
            
            else -> {
                // This branch is reached by id 23 and by any id outside 0 to 22. Among the
                // prebuilt instances only spacer24 lands here, adding 24 dp of vertical space.
                Spacer(modifier = Modifier.height(24.dp))
            }
            
        }
    }
}
