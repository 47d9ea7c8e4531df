/*
 * Supplies fixed pieces of Compose UI as reusable function objects, each a shared instance that a
 * caller invokes where a piece of composable content is wanted.
 * One class covers thirty blocks: the integer given at construction is stored in classId, and on
 * every call invoke switches on it to pick which block to emit. The companion object creates one
 * instance per id up front, so callers reuse these objects rather than building new ones.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable content blocks for the screens, picked by [classId]. */
class FixedContent(@JvmField val classId: Int) {

    /**
     * Called each time the hosting content composes or recomposes. It returns nothing, and its
     * only effect is the composables it emits.
     */
    @Composable
    operator fun invoke() {
        // Dispatch rests only on classId, which is a val and never changes after construction, so
        // a given instance always draws the same block. For example upTriangle holds 7 and draws
        // Triangle(true), while downTriangle holds 8 and draws Triangle(false).
        when (classId) {
            0 -> {
                // The icon carries a content description so accessibility services have text
                // to announce for it.
                androidx.compose.material3.Icon(app.galrator.android.ui.SlidersIcon, contentDescription = "Show settings")
            }
            1 -> {
                // The hairline is emitted before the title, so the divider sits above the
                // heading with 8 dp of padding over it.
                app.galrator.android.ui.Hairline(Modifier.padding(top = 8.dp))
                app.galrator.android.ui.SectionTitle("Latest episodes")
            }
            2 -> {
                app.galrator.android.ui.Magnifier()
            }
            3 -> {
                app.galrator.android.ui.Note("This plan can't be used here. Sign in with Go, Plus or Pro, or choose Gemini.")
            }
            4 -> {
                // Horizontal padding uses the shared Space.Margin so the button lines up with
                // other margined content, and vertical padding is a fixed 8 dp; the click
                // handler and the content slot are both empty lambdas here.
                androidx.compose.material3.OutlinedButton(onClick = {}, modifier = Modifier.padding(horizontal = app.galrator.android.ui.Space.Margin, vertical = 8.dp)) {}
            }
            5 -> {
                app.galrator.android.ui.Note("Save a moment from More › Snip in the player.")
            }
            6 -> {
                app.galrator.android.ui.Note("None. Switch tabs off in Display › Tabs.")
            }
            7 -> {
                app.galrator.android.ui.Triangle(true)
            }
            8 -> {
                app.galrator.android.ui.Triangle(false)
            }
            9 -> {
                // The shown value is a fixed name followed directly by whatever string
                // appVersion() returns, with a single space as the only separator.
                app.galrator.android.ui.ValueRow("Version", "CompactCast " + app.galrator.android.ui.appVersion())
            }
            10 -> {
                app.galrator.android.ui.Credits()
            }
            // Unlike every other case, this block emits no UI of its own.
            11 -> {
            }
            12 -> {
                // The title and note are wrapped in a Column so they stack vertically as one
                // unit instead of depending on the caller's layout.
                androidx.compose.foundation.layout.Column {
                    app.galrator.android.ui.SectionTitle("In battery settings")
                    app.galrator.android.ui.Note("Choose Unrestricted.")
                }
            }
            13 -> {
                // Limited to one line with an ellipsis, so a narrow field shows a truncated
                // hint rather than wrapping; the bodySmall style comes from the current
                // MaterialTheme.
                androidx.compose.material3.Text("Search podcasts or paste a custom URL", overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1, style = androidx.compose.material3.MaterialTheme.typography.bodySmall)
            }
            14 -> {
                androidx.compose.material3.Text("Paste key")
            }
            15 -> {
                androidx.compose.foundation.layout.Column {
                    app.galrator.android.ui.SectionTitle("Getting a free key")
                    // Case 15 heads the key section and case 16 follows with a single note;
                    // neither branch reads any state, so the text is identical on every
                    // composition.
                    app.galrator.android.ui.Note("Gemini writes the chapters and decides the cuts.")
                }
            }
            16 -> {
                app.galrator.android.ui.Note("A free key from Google AI Studio is enough.")
            }
            17 -> {
                app.galrator.android.ui.Note("These steps are also at setup-guide.example/setup, with a code to scan.")
            }
            18 -> {
                // The numbered setup steps are split across separate ids, 18, 20, 22 and 24,
                // with tips at 21 and 23 between them, so a caller must place these instances
                // in that order for them to read as one list.
                app.galrator.android.ui.Note("1. Go to aistudio.google.com and sign in.")
            }
            19 -> {
                androidx.compose.foundation.layout.Column {
                    app.galrator.android.ui.SectionTitle("In Battery optimization")
                    // Case 19 stacks a heading with step one of a different list; the matching
                    // step two for that list lives in the else branch at the end.
                    app.galrator.android.ui.Note("1. Tap Not optimized, then All apps.")
                }
            }
            20 -> {
                app.galrator.android.ui.Note("2. Choose Get API key, then Create API key.")
            }
            21 -> {
                app.galrator.android.ui.Note("The free tier needs no card.")
            }
            22 -> {
                app.galrator.android.ui.Note("3. Copy the key with the copy button beside it.")
            }
            23 -> {
                app.galrator.android.ui.Note("Message the key to yourself to copy it onto this phone.")
            }
            24 -> {
                app.galrator.android.ui.Note("4. Paste it in the box above and tap Save.")
            }
            25 -> {
                app.galrator.android.ui.Note("The free tier has a daily limit.")
            }
            26 -> {
                app.galrator.android.ui.Note("When it's reached, editing waits until midnight Pacific. Episodes still play.")
            }
            27 -> {
                app.galrator.android.ui.Note("Google's free tier may use what's sent to it, like episode transcripts, to improve its services.")
            }
            28 -> {
                app.galrator.android.ui.Note("Only what's needed to edit an episode is sent, never your library.")
            }
            else -> {
                // The else branch catches every id outside 0 to 28. batteryOptimizationStep2 is the only
                // companion instance that lands here, but any other value, such as -1 or 40, would
                // show this same step too.
                app.galrator.android.ui.Note("2. Tap Podcasts.")
            }
        }
    }

    /**
     * Each instance is created once, when the companion is first used, and exposed as a JvmField,
     * so callers on the Java side read the field directly without a getter.
     */
    companion object {
        /**
         * showSettingsIcon carries id 0 and draws the settings icon; the fields that follow carry ids 1
         * to 29 in order, from latestEpisodesHeading up to batteryOptimizationStep2.
         */
        @JvmField val showSettingsIcon = FixedContent(0)
        @JvmField val latestEpisodesHeading = FixedContent(1)
        @JvmField val magnifierGlyph = FixedContent(2)
        @JvmField val planNotAllowedNote = FixedContent(3)
        @JvmField val emptyOutlinedButton = FixedContent(4)
        @JvmField val saveSnipHint = FixedContent(5)
        @JvmField val noHiddenTabsNote = FixedContent(6)
        @JvmField val upTriangle = FixedContent(7)
        @JvmField val downTriangle = FixedContent(8)
        @JvmField val versionRow = FixedContent(9)
        @JvmField val creditsSection = FixedContent(10)
        @JvmField val emptyBlock = FixedContent(11)
        @JvmField val batteryUnrestrictedStep = FixedContent(12)
        @JvmField val searchPlaceholder = FixedContent(13)
        @JvmField val pasteKeyLabel = FixedContent(14)
        @JvmField val freeKeyHeading = FixedContent(15)
        @JvmField val freeKeyEnoughNote = FixedContent(16)
        @JvmField val setupGuideNote = FixedContent(17)
        @JvmField val geminiStep1 = FixedContent(18)
        @JvmField val batteryOptimizationStep1 = FixedContent(19)
        @JvmField val geminiStep2 = FixedContent(20)
        @JvmField val noCardNeededNote = FixedContent(21)
        @JvmField val geminiStep3 = FixedContent(22)
        @JvmField val messageKeyTip = FixedContent(23)
        @JvmField val geminiStep4 = FixedContent(24)
        @JvmField val dailyLimitNote = FixedContent(25)
        @JvmField val limitResetNote = FixedContent(26)
        @JvmField val freeTierDataUseNote = FixedContent(27)
        @JvmField val onlyNeededSentNote = FixedContent(28)
        @JvmField val batteryOptimizationStep2 = FixedContent(29)
    }

}
