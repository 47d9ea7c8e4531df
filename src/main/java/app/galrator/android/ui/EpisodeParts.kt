/*
 * The rows of the episode screen, in the order EpisodeScreenContent lists them: the header, the
 * time left, the actions, the download, the show notes, the summary and what the transcript
 * contains, then the cuts (on = cut), the scripture passages, the chapters (on = played) and the
 * snips. label is the episode's id. Passage and chapter taps play the episode from there and open
 * the player. analysisEdits counts the edits made here to an analysis, which the library doesn't
 * publish, so the rows and the screen read it again.
 */
package app.galrator.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.galrator.android.Actions
import app.galrator.android.UpNextChange
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.edit.WorkService
import app.galrator.android.feeds.Html
import app.galrator.android.format
import app.galrator.android.invoke
import app.galrator.android.model.Chapter
import app.galrator.android.model.Episode
import app.galrator.android.model.Kinds
import app.galrator.android.model.Podcast
import app.galrator.android.model.Scripture
import app.galrator.android.model.Segment
import app.galrator.android.model.ShowRules
import app.galrator.android.model.Snip
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.text.TextMMD
import com.calralin.mmd.episodeContentSection
import kotlin.math.abs

/** Bumped after each edit of an analysis made on the episode screen. */
internal val analysisEdits = mutableIntStateOf(0)

/** Seconds as "N s" under a minute, else "N min", or "H h M min" from an hour up. */
private fun left(seconds: Int): String {
    if (seconds < 60) return "$seconds s"
    return minutesText(Math.round(seconds / 60.0).toInt())
}

/** Title and status line of the episode; see EpisodeScreenLambda. */
@Composable
internal fun EpisodeHeader(t: Episode, p: Podcast?, savedTime: Double, rules: ShowRules?, isCurrent: Boolean, nav: Nav) {
    EpisodeScreenLambda(t, p, savedTime, rules, isCurrent, nav)()
}

/** The reader button's label: it also starts the episode when the player holds another one. */
@Composable
internal fun Episode.EpisodeButtonContent(playingThis: Boolean) {
    TextMMD(if (playingThis) "Transcript" else "Play with transcript")
}

/**
 * How far the episode has been heard: a full bar and "Played" once heard through, else the bar and
 * the time left while the player holds it.
 */
@Composable
internal fun RemainingRow(progress: Double, isPlaying: Boolean, countdown: MutableState<Int?>) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        LinearProgressIndicator(
            progress = { progress.coerceIn(0.0, 1.0).toFloat() },
            modifier = Modifier.fillMaxWidth(),
            color = Color.Black,
            trackColor = Color.LightGray,
        )
        val seconds = countdown.value ?: 0
        val text = if (progress >= 1.0) "Played" else left(seconds) + " left" + if (isPlaying) "" else " \u00b7 Paused"
        TextMMD(text, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * What can be done with the episode: play or pause it; stop its edit while it waits or runs, or
 * else download it (a show kept as is) or process it (any other show; "Try again" after a failure);
 * remove its download; and put it on or take it off Up Next.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EpisodeActions(t: Episode, rules: ShowRules?) {
    val loaded by GalratorApp.player.loaded.collectAsState()
    val data by GalratorApp.lib.state.collectAsState()
    val isCurrent = loaded.episodeId == t.id
    val playing = isCurrent && loaded.playing
    // Without the show's rules the episode is only downloaded.
    val mode = if (rules == null) "asIs" else WorkService.modeNow(t)
    val state = t.state
    val failed = state.kind == "failed"
    // Asked for and not finished: waiting in line or running.
    val waiting = state.isBusy || (t.editRequested && !state.isDone && !failed)
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        RoundButton(if (playing) "Pause" else "Play", {
            if (isCurrent) GalratorApp.player.toggle() else Actions.play(t, false)
        }) { PlayPauseIcon(playing, 18.dp) }
        if (waiting) {
            RoundButton("Stop", { Actions.stopEditing(t) }) { StopIcon() }
        } else if (mode == "asIs" && !t.isDownloaded && !state.isDone && !failed) {
            RoundButton("Download", { Actions.requestEdit(t, false) }) { DownloadIcon() }
        }
    }
    if (!waiting && !state.isDone && (mode != "asIs" || failed)) {
        ButtonMMD(
            onClick = {
                // A failed episode goes back to a fresh edit state first, or the queue would pass
                // it over.
                if (failed) GalratorApp.lib.edit { hashSetOf(t.id).invoke(it) }
                Actions.requestEdit(t, false)
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 8.dp),
        ) {
            if (failed) SmallContent.retryEditLabel(this) else SmallContent.processEpisodeLabel(this)
        }
    }
    if (t.isDownloaded) {
        ActionRow("Remove download", remember(t) { EpisodeRowClick(t, 15) })
    }
    val queued = t.id in data.upNext
    ActionRow(if (queued) "Remove from Up Next" else "Add to Up Next") {
        GalratorApp.lib.edit(UpNextChange(t, if (queued) 0 else 1))
    }
}

/** The downloaded file's size. */
@Composable
internal fun DownloadedRow(t: Episode) {
    val bytes = remember(t.localFile) { GalratorApp.lib.localFile(t)?.length() ?: 0L }
    ValueRow("Downloaded", sizeText(bytes))
}

/** The show notes from the feed, one text per paragraph, with their links opened by openLink. */
@Composable
internal fun EpisodeInfoRow(t: Episode) {
    val paragraphs = remember(t.id) {
        Html.plain(GalratorApp.lib.notes(t.id)).split(Regex("\n\\s*\n")).map { it.trim() }.filter { it.isNotEmpty() }
    }
    if (paragraphs.isEmpty()) return
    showNotesTitle()
    SmallContent.episodeNotesText(paragraphs)
}

/** The editor's summary of the episode, framed. */
@Composable
internal fun SummaryCard(summary: String) {
    TextMMD(
        summary.trim(),
        Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 8.dp)
            .border(1.dp, Color.Black, RoundedCornerShape(8.dp)).padding(12.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** What the transcript contains: swearing, God's name in vain and sexual content. */
@Composable
internal fun ContentCard(content: Content) {
    episodeContentSection(content)()
}

@Composable
internal fun SegmentsHeader() {
    cutsHeading()
}

/** One stretch the editor found, with its switch: on cuts it, off keeps it. */
@Composable
internal fun SegmentRow(segment: Segment, rules: ShowRules, label: String) {
    SwitchRow(
        title = segment.label.ifBlank { Kinds.short(segment.kind) },
        subtitle = format(segment.start) + "\u2013" + format(segment.end),
        checked = segment.isSkipped(rules),
        onCheckedChange = { cut ->
            Actions.setCut(label, segment.id, cut)
            analysisEdits.intValue++
        },
    )
}

@Composable
internal fun PassagesHeader() {
    scriptureTitle()
}

/** A Bible reading heard in the episode; a tap plays it. */
@Composable
internal fun PassageCard(passage: Scripture.Passage, label: String, t: Episode, nav: Nav) {
    val onClick = remember(label, t, passage, nav) { passageSeekAction(label, t, passage, nav) }
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = Space.Margin, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        TextMMD(
            listOf(passage.reference, passage.translation).filter { it.isNotBlank() }.joinToString(" \u00b7 "),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        TextMMD(format(passage.start), style = MaterialTheme.typography.labelSmall)
        if (passage.text.isNotBlank()) {
            TextMMD(passage.text, overflow = TextOverflow.Ellipsis, maxLines = 6, style = MaterialTheme.typography.bodyMedium)
        }
    }
    RowDivider()
}

@Composable
internal fun ChaptersHeader() {
    chaptersTitle()
}

/**
 * One chapter: its start, laid out as wide as [timecodeTemplate], and its title, which plays from
 * there; the check turns it off (skipped) or on again.
 */
@Composable
internal fun ChapterRow(chapter: Chapter, label: String, t: Episode, nav: Nav, timecodeTemplate: String) {
    val onClick = remember(label, t, chapter, nav) { chapterSeekAction(label, t, chapter, nav) }
    // A chapter is off while a disabled start lies within half a second of its own.
    val on = remember(label, t, chapter, analysisEdits.intValue) {
        GalratorApp.lib.analysisIfLoaded(label)?.disabledChapterStarts.orEmpty().none { abs(it - chapter.start) < 0.5 }
    }
    Row(
        Modifier.fillMaxWidth().heightIn(min = Space.Row).padding(end = Space.Margin),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier.weight(1f).clickable(onClick = onClick).padding(start = Space.Margin, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(contentAlignment = Alignment.CenterEnd) {
                // The template holds the width; only the start itself is seen.
                TextMMD(timecodeTemplate, color = Color.Transparent, style = MaterialTheme.typography.labelMedium)
                TextMMD(format(chapter.start), style = MaterialTheme.typography.labelMedium)
            }
            TextMMD(
                chapter.title,
                Modifier.padding(start = 12.dp),
                color = if (on) Color.Unspecified else Color.Gray,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // Faded for chapters read from the publisher alone: no analysis keeps the choice.
        PressIcon(if (on) "Skip this chapter" else "Play this chapter", {
            Actions.setChapterEnabled(label, chapter.start, !on)
            analysisEdits.intValue++
        }) { ChapterCheck(on, GalratorApp.lib.analysisIfLoaded(label) != null, 22.dp) }
    }
}

@Composable
internal fun SnipsHeader() {
    SectionTitle("Snips")
}

/** One snip of the episode: its title, where it starts and its words. */
@Composable
internal fun SnipRow(row: Snip) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Space.Margin, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        TextMMD(row.title, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.titleSmall)
        TextMMD(format(row.start), style = MaterialTheme.typography.labelSmall)
        TextMMD(row.quote, overflow = TextOverflow.Ellipsis, maxLines = 4, style = MaterialTheme.typography.bodyMedium)
    }
    RowDivider()
}
