/*
 * A followed show's settings: the links to its part pages (Editing, Instructions, What to cut, New
 * episodes, Listening), what the editor learned from the listener with a way to forget it, and the
 * two-tap unsubscribe row. Then the part pages, Mode, Kinds, Keep and Listening, built from the rows
 * of ShowSettingsChoices, ShowSettingsKindRow and ShowSettingsSwitchRows, and the labels they share:
 * mode names, the new-episode policy and speeds.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import app.galrator.android.FlaggedUpdate
import app.galrator.android.BooleanSetter
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.model.Kinds
import app.galrator.android.model.Podcast
import java.util.Locale

/** The modes a show can be edited in, as (mode, title, detail). */
internal val modeChoices = listOf(
    Triple("edit", "Edit", "Cuts what you choose to cut, with chapters and a transcript."),
    Triple("chapters", "Chapters only", "Adds chapters; nothing is cut."),
    Triple("transcript", "Transcript only", "Transcribes it; nothing is cut."),
    Triple("asIs", "As is", "Downloads it as it comes."),
)

/** The chapters a show lists, as (chapterMode, title). */
internal val chapterChoices = listOf(
    "all" to "All chapters",
    "ai" to "The editor's chapters only",
    "off" to "No chapters",
)

/** How many of a show's episodes My Feed holds; -1 is all of them. */
internal val feedLimits = listOf(1, 3, 5, -1)

/** The name of a show's [mode], as the Editing link and its page show it. */
internal fun modeName(mode: String): String = modeChoices.firstOrNull { it.first == mode }?.second ?: "Edit"

/**
 * What happens to a show's new episodes under [policy] ("autoEdit" or "ignore"), worded for the
 * work [mode] does on them.
 */
internal fun policyLabel(policy: String, mode: String): String =
    if (policy == "ignore") {
        "Left for you to pick"
    } else {
        when (mode) {
            "chapters" -> "Chapters added as they come"
            "transcript" -> "Transcribed as they come"
            "asIs" -> "Downloaded as they come"
            else -> "Edited as they come"
        }
    }

/** A playback speed as the rows show it: 1.5 reads "1.5×", 2 reads "2×". */
internal fun speedText(speed: Float): String =
    String.format(Locale.US, "%.2f", speed).trimEnd('0').trimEnd('.') + "\u00d7"

/** The show [id] names, by id or feed URL, in [podcasts]. */
private fun showOf(podcasts: List<Podcast>, id: String): Podcast? =
    podcasts.firstOrNull { it.id == id || it.feedUrl == id }

@Composable
fun ShowSettingsScreen(nav: Nav, id: String) {
    val lib = GalratorApp.lib
    val data by lib.state.collectAsState()
    val podcast = showOf(data.podcasts, id)
    if (podcast == null) {
        GonePage(nav, id)
        return
    }
    // Rules are written under the show's id; the screen may have been opened on its feed URL.
    val showId = podcast.id
    val rules = podcast.rules
    val global = GalratorApp.settings.values.asMutableState()
    SettingsPage(podcast.title, nav) {
        item { settingsGroup_editStyle(rules, nav, showId)(); RowDivider() }
        item { settingsGroup_instructions(rules, nav, showId)(); RowDivider() }
        item { settingsGroup_whatToCut(rules, nav, showId)(); RowDivider() }
        item { settingsGroup_newEpisodes(rules, nav, showId, global)(); RowDivider() }
        item { settingsGroup_listening(rules, nav, showId, global)(); RowDivider() }
        if (rules.lessons.isNotEmpty()) {
            item(fill = true) { learnedLessonsTitle() }
            items(rules.lessons) { SmallContent.lessonRow(it) }
            item { ActionRow("Forget these", forgetAction(showId)) }
        }
        item {
            SectionDivider()
            HomeScreenUnsubscribeRow(nav, podcast)
        }
    }
}

@Composable
fun ShowSettingsPartScreen(nav: Nav, part: Screen.ShowSettingsPart) {
    val lib = GalratorApp.lib
    val data by lib.state.collectAsState()
    val podcast = showOf(data.podcasts, part.id)
    if (podcast == null) {
        GonePage(nav, part.id)
        return
    }
    val showId = podcast.id
    val rules = podcast.rules
    val global = GalratorApp.settings.values.asMutableState()
    val ui by GalratorApp.player.ui.collectAsState()
    val title = when (part) {
        is Screen.Mode -> "Editing"
        is Screen.Kinds -> "What to cut"
        is Screen.Keep -> "New episodes"
        is Screen.Listening -> "Listening"
    }
    SettingsPage(title, nav) {
        when (part) {
            is Screen.Mode -> {
                items(modeChoices, content = modeChoiceRow(rules, lib, showId))
                item(fill = true) { SectionTitle("Chapters") }
                items(chapterChoices, content = chapterModeChoiceRow(rules, lib, showId))
            }
            is Screen.Kinds -> {
                item(fill = true) { cutsHeading() }
                for (kind in Kinds.all) item(content = skipKindRow(kind, rules, lib, showId))
                item { settingsGroup_instructions(rules, nav, showId)(); RowDivider() }
                item(fill = true) { SectionTitle("Always skip") }
                item { skipSecondsRow(rules, lib, showId)(true) }
                item { skipSecondsRow(rules, lib, showId)(false) }
            }
            is Screen.Keep -> {
                val policies = listOf(
                    Triple("autoEdit", policyLabel("autoEdit", rules.mode), "The newest, up to the number below."),
                    Triple("ignore", policyLabel("ignore", rules.mode), "Nothing is fetched until you pick an episode."),
                )
                items(policies, content = newEpisodesChoiceRow(rules, lib, showId))
                item(fill = true) { SectionTitle("In My Feed") }
                items(feedLimits) { n ->
                    // A show without its own limit ticks the device-wide one.
                    ChoiceRow(
                        when (n) { -1 -> "All"; 1 -> "1 episode"; else -> "$n episodes" },
                        (rules.feedLimit ?: global.value.feedLimit) == n,
                    ) { lib.updateRules(showId) { it.copy(feedLimit = n) } }
                }
            }
            is Screen.Listening -> {
                item {
                    // A choice equal to the device-wide setting clears the show's own, so the
                    // show follows that setting again (BooleanSetter id 1).
                    SwitchRow(
                        "Clean listening",
                        "Swearing is muted word by word",
                        rules.cleanListening ?: global.value.cleanListening,
                    ) { on -> lib.updateRules(showId, BooleanSetter(1, on)) }
                    RowDivider()
                }
                item {
                    val speed = rules.speed
                    // On keeps the player's current speed for the show; off clears it, so
                    // the show plays at the usual speed (FlaggedUpdate flag 2).
                    SwitchRow(
                        "Own speed",
                        if (speed != null) "Always ${speedText(speed)}" else "Keep ${speedText(ui.speed)} for this show",
                        speed != null,
                    ) { on -> lib.updateRules(showId, FlaggedUpdate(GalratorApp.player.ui.value, on, 2)) }
                    RowDivider()
                }
                item(content = scriptureRow(rules, lib, showId))
                item(content = scriptureModeRow(rules, lib, showId))
            }
        }
    }
}
