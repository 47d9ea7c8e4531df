/*
 * Extension functions that adapt the app's models to the callbacks that call them. Rule and
 * library helpers return updated copies, built with copy. Draw helpers paint into a DrawScope, and
 * disposeWith helpers register cleanup for when a DisposableEffect leaves composition. A few write
 * into mutable holders instead: the PageBreaks column, slot 0 of a layout array and the service
 * notification. Nothing here depends on call order except setSkipSilence, which saves the choice
 * before applying it.
 */
package app.galrator.android

import android.app.NotificationManager
import android.content.Context
import androidx.camera.view.PreviewView
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import app.galrator.android.edit.WorkService
import app.galrator.android.feeds.ParsedFeed
import app.galrator.android.model.Analysis
import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import app.galrator.android.model.Lesson
import app.galrator.android.model.LibraryData
import app.galrator.android.model.Playlist
import app.galrator.android.model.Podcast
import app.galrator.android.model.ShowRules
import app.galrator.android.play.NoticeGate.Ticket
import app.galrator.android.play.PlayerHub
import app.galrator.android.play.PlayerHub.Ui
import app.galrator.android.ui.BarPlace
import app.galrator.android.ui.Block
import app.galrator.android.ui.Block.Cut
import app.galrator.android.ui.CutPattern
import app.galrator.android.ui.cutPattern
import app.galrator.android.ui.drawCut
import app.galrator.android.ui.PageBreaks
import app.galrator.android.ui.PageItems
import app.galrator.android.ui.Picking
import java.io.File
import java.util.concurrent.ExecutorService
import kotlin.math.max
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

// Drops the lesson from the show's rules; without a lesson, all lessons go.
fun Lesson?.index(rules: ShowRules): ShowRules {
    // List minus removes only the first equal element, so for lessons [a, b, a] dropping a leaves
    // [b, a].
    return rules.copy(
        lessons = if (this == null) emptyList() else rules.lessons - this
    )
}

// Queues an edit for each episode of the last week whose show edits new episodes automatically,
// oldest first, skipping hidden explicit episodes and shows whose feed already holds their limit
// (a negative limit means no limit).
fun GalratorApp.edit(episodes: List<Episode>) {
    // 7 * 86_400_000 ms is 604,800,000 ms, so the cutoff is exactly seven days before now.
    val week = System.currentTimeMillis() - 7 * 86_400_000L
    // Sorting by publication date makes older episodes reach requestEdit before newer ones.
    episodes.sortedBy { it.pubDate }
        .forEach { episode ->
            if (episode.pubDate < week || lib.hidesExplicit(episode)) return@forEach
            val podcast = lib.podcast(episode.podcastId) ?: return@forEach
            if (podcast.rules.newEpisodes != "autoEdit") return@forEach
            // A show's own limit wins; only a null one falls back to the global setting.
            val feedLimit = podcast.rules.feedLimit ?: settings.v.feedLimit
            // The feed is counted again for every episode. For example, with a limit of 3, an
            // episode is queued while the show has 2 in the feed and skipped once it has 3.
            if (feedLimit < 0 ||
                lib.myFeed().count { it.podcastId == podcast.id } < feedLimit) {
                Actions.requestEdit(episode, true)
            }
        }
}

// Forgets the saved state kept for the screen.
fun SaveableStateHolder.forgetScreen(screen: Screen) {
    // Only state saved under the same string key, screen.toString(), is removed.
    removeState(screen.toString())
}

// The file's path relative to this base.
fun File.relativePath(file: File): String = file.relativeTo(this).path

// The JSON schema response format, named by the pair's first value with its second as schema.
fun Pair<String, JsonElement>.responseFormat(builder: JsonObjectBuilder) {
    // The keys are written in this order and the pair's second value is inserted unchanged as the
    // schema.
    builder.put("type", "json_schema")
    builder.put("name", first)
    builder.put("strict", true)
    builder.put("schema", second)
}

/**
 * Returns a copy carrying this edit state; every other episode field is kept.
 */
fun EditState.applyTo(episode: Episode): Episode = episode.copy(state = this)

// The episode takes the analysed duration.
fun Analysis.applyDuration(episode: Episode): Episode = episode.copy(duration = duration)

// Shows the progress text in the service's notification.
operator fun WorkService.invoke(progress: String) {
    // Reusing id 1 replaces the earlier notification, so each progress update overwrites one
    // notification instead of adding another.
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.notify(1, progressNotification(progress))
}

// Adds the playlist to the library.
fun Playlist.invoke(data: LibraryData): LibraryData = data.copy(playlists = data.playlists + this)

// The episodes with the given ids go back to a fresh edit state.
fun HashSet<String>.invoke(data: LibraryData): LibraryData = data.copy(
    episodes = data.episodes.mapValues {
        // mapValues keeps every key; episodes whose id is not in the set keep the same object.
        if (it.key in this) {
            // The error is cleared along with the state, so a failed episode no longer shows its
            // old error.
            it.value.copy(
                state = EditState(),
                editError = null
            )
        } else {
            it.value
        }
    }
)

// Takes the artwork and explicit flag from a parsed feed and marks the show as refreshed now.
fun ParsedFeed.invoke(podcast: Podcast): Podcast {
    val now = System.currentTimeMillis()
    // A null artworkUrl keeps the old artwork. An explicit value of null or false both give
    // listedExplicit = false, so only true marks the show.
    return podcast.copy(
        artworkUrl = artworkUrl ?: podcast.artworkUrl,
        lastRefresh = now,
        listedExplicit = explicit == true
    )
}

// The cut pattern filling the canvas, outlined in black.
fun CutPattern.invoke(scope: DrawScope) {
    with(scope) {
        // The pattern covers the whole canvas from the origin, and the outline is then drawn on
        // top of it.
        drawCut(this@invoke, Offset.Zero, size)
        drawRect(
            Color.Black,
            Offset.Zero,
            size,
            style = Stroke(width = 0.8.dp.toPx())
        )
    }
}

// Remembers where the column was laid out.
fun PageBreaks.invoke(coordinates: LayoutCoordinates) {
    // Each layout pass overwrites the previous coordinates, so column always holds the latest
    // layout.
    column = coordinates
}

// Keeps the latest text layout.
fun Array<TextLayoutResult?>.invoke(layout: TextLayoutResult) {
    // The array is used as a one-slot holder, so it needs at least one element; each new layout
    // replaces the previous one.
    this[0] = layout
}

// Emits the page's collected items into the list.
fun PageItems.invoke(scope: LazyListScope) {
    // Items are emitted in the order they were collected.
    emit.forEach { item -> item(scope) }
}

// A scroll bar: an outlined track and a thumb sized by the visible span (at least 20dp, or the
// whole height if shorter) and placed by the start.
fun (() -> BarPlace?).invoke(scope: DrawScope) {
    // A null place draws nothing, not even the track.
    val place = this() ?: return
    with(scope) {
        val width = size.width
        // A radius of half the width fully rounds the ends of both the track and the thumb.
        val radius = CornerRadius(width / 2, width / 2)
        drawRoundRect(
            Color.Black,
            cornerRadius = radius,
            style = Stroke(width = 1.5.dp.toPx())
        )
        val extent = place.span.coerceIn(0f, 1f)
        // For example, with a height of 400px and a span of 0.25, the thumb is 100px, unless 20dp
        // in pixels is larger.
        val thumb = max(size.height * extent, minOf(size.height, 20.dp.toPx()))
        // A full span skips the division below, where 1 - extent would be zero.
        val top = if (extent >= 1f) {
            0f
        } else {
            (size.height - thumb) * (place.start / (1f - extent)).coerceIn(0f, 1f)
        }
        drawRoundRect(
            Color.Black,
            Offset(0f, top),
            Size(width, thumb),
            radius
        )
    }
}

/**
 * The picking is cancelled when the effect leaves composition or its keys change.
 */
fun Picking.disposeWith(scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { cancel() }

/**
 * The ticket is released when the effect is disposed.
 */
fun Ticket.disposeWith(scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { release() }

fun Ui.invoke(config: SemanticsConfiguration) {
    // The description names the action a tap will perform, so it reads Pause while playing.
    config.contentDescription = if (playing) "Pause" else "Play"
}

// Stores the skip-silence choice and applies it to the player.
fun PlayerHub.setSkipSilence(enabled: Boolean) {
    // The setting is persisted first and then applied to the live player.
    GalratorApp.settings.update { it.copy(smartSpeed = enabled) }
    player.setSkipSilenceEnabled(enabled)
}

/**
 * shutdown stops new tasks from being accepted, but tasks already submitted still run.
 */
fun ExecutorService.disposeWith(scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { shutdown() }

/**
 * The context is ignored and the same view is returned.
 */
fun PreviewView.asView(context: Context): PreviewView = this

/**
 * A null limit clears the show's own limit, so edit falls back to settings.v.feedLimit.
 */
fun Int?.applyFeedLimit(rules: ShowRules): ShowRules = rules.copy(feedLimit = this)

fun Float?.applySpeed(rules: ShowRules): ShowRules = rules.copy(speed = this)

// The cut block's pattern filling the canvas, outlined in black.
fun Block.invoke(scope: DrawScope) {
    with(scope) {
        // Only a Cut block may be passed here; any other Block throws a ClassCastException at this
        // cast.
        drawCut(cutPattern((this@invoke as Cut).skip.kind), Offset.Zero, size)
        drawRect(
            Color.Black,
            style = Stroke(width = 0.8.dp.toPx())
        )
    }
}
