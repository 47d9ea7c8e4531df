/*
 * Builds the episode screen as an ordered run of lazy-list items: the header, an optional
 * remaining-time row, actions, download and info rows, and the summary, then the lists of
 * segments, scripture passages, chapters and snips. The state holders are only read here. showUi
 * gates everything taken from the analysis, the selected content and the snip rows. A null rules
 * hides the segments, passages and chapters. The order of the item calls is the order on screen.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.MutableState

import app.galrator.android.Nav
import app.galrator.android.format
import app.galrator.android.model.Analysis
import app.galrator.android.model.Episode
import app.galrator.android.model.Podcast
import app.galrator.android.model.ShowRules
import app.galrator.android.model.Snip

internal fun PagedScope.EpisodeScreenContent(
    progress: Double,
    t: Episode,
    rules: ShowRules?,
    p: Podcast,
    isCurrent: Boolean,
    nav: Nav,
    countdown: MutableState<Int?>,
    isPlaying: Boolean,
    analysis: MutableState<Analysis?>,
    showUi: MutableState<Boolean>,
    contentSelection: MutableState<Content?>,
    label: String,
    segmentRows: MutableState<List<Snip>>,
) {
    item { EpisodeHeader(t, p, t.position, rules, isCurrent, nav) }
    // Shown once playback has finished (progress at 1.0 or more) or while the countdown is
    // positive; a null countdown counts as 0.
    if (progress >= 1.0 || (countdown.value ?: 0) > 0) {
        item { RemainingRow(progress, isPlaying, countdown) }
    }
    // Its rows stack in a column; the item's own box would lay them over each other.
    item { Column { EpisodeActions(t, rules) } }
    if (t.isDownloaded) {
        item { DownloadedRow(t) }
    }
    item { EpisodeInfoRow(t) }
    // A summary that is blank or only whitespace adds no card.
    analysis.value?.summary?.takeIf { !it.isBlank() }?.let { summary ->
        item { SummaryCard(summary) }
    }
    item { SectionDivider() }
    // The analysis and the selected content are only listed while the UI is shown.
    val shown = analysis.value.takeIf { showUi.value }
    contentSelection.value?.takeIf { showUi.value }?.let { sel ->
        item { ContentCard(sel) }
    }
    if (shown != null && rules != null) {
        val segments = shown.segments
        if (segments.isNotEmpty()) {
            item(null, true) { SegmentsHeader() }
            for (segment in segments) {
                item(segment.id) { SegmentRow(segment, rules, label) }
            }
        }
    }
    // Passages appear only when rules enable scripture and the analysis is shown; otherwise the
    // list is empty, so its header is skipped too.
    val passages = if (rules?.scripture == true && shown != null) shown.scripture.passages() else emptyList()
    if (passages.isNotEmpty()) {
        item(null, true) { PassagesHeader() }
        items(passages, null) { passage -> PassageCard(passage, label, t, nav) }
    }
    // Chapters, one item per chapter.
    if (shown != null && rules != null) {
        val chapters = shown.chapters(rules.chapterMode)
        if (chapters.isNotEmpty()) {
            item(null, true) { ChaptersHeader() }
            // Every timecode is laid out as wide as the longest one, with its digits as zeros.
            val widest = chapters.map { format(it.start) }.maxBy { it.length }
            val timecodeTemplate = Regex("\\d").replace(widest, "0")
            items(chapters, null) { chapter -> ChapterRow(chapter, label, t, nav, timecodeTemplate) }
        }
    }
    // The header needs rows to exist, while the rows below check only showUi, since an empty list
    // adds no items.
    if (showUi.value && segmentRows.value.isNotEmpty()) {
        item(null, true) { SnipsHeader() }
    }
    if (showUi.value) {
        items(segmentRows.value, null) { row -> SnipRow(row) }
    }
}
