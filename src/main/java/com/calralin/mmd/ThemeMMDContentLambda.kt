/*
 * Builds small composable lambdas that each capture their inputs and emit one fixed piece of UI
 * when invoked. Text, spacing and style choices are fixed here, and callers supply only the data.
 * Spacing comes from the shared `Space` values and fixed dp offsets, so sections line up with the
 * same side margin.
 */
package com.calralin.mmd

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.galrator.android.edit.ChatGPT.Session
import app.galrator.android.edit.SnipExport
import app.galrator.android.feeds.Net
import app.galrator.android.model.Podcast
import app.galrator.android.play.BackgroundPlay
import app.galrator.android.ui.Content
import app.galrator.android.ui.Hairline
import app.galrator.android.ui.SectionTitle
import app.galrator.android.ui.Space
import app.galrator.android.ui.ValueRow
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.text.TextMMD

// Theme content with ripples switched off.
@OptIn(ExperimentalMaterial3Api::class)
fun rippleFreeContent(content: @Composable () -> Unit): @Composable () -> Unit = {
    CompositionLocalProvider(LocalRippleConfiguration provides null){ content()}
}

/**
 * Emits three children in order: title, content rows padded by the side margin, then a divider
 * with 8dp top padding. The parent layout decides how they stack.
 */
fun episodeContentSection(content: Content): @Composable () -> Unit = {
    SectionTitle("In this episode");app.galrator.android.ui.ContentRows(content,modifier= Modifier.padding(horizontal = Space.Margin));Hairline(Modifier.padding(top=8.dp))
}

/**
 * Shows one line at most and ends it with an ellipsis if it is too long. The style comes from the
 * current theme's `labelMedium`, so under `eInkTypography` this is 15sp.
 */
fun podcastTitleHeader(podcast: Podcast): @Composable () -> Unit = {
    TextMMD(text=podcast.title,modifier=Modifier.padding(start=Space.Margin,end=Space.Margin,top=12.dp,bottom=4.dp),overflow=TextOverflow.Ellipsis,maxLines=1,style=MaterialTheme.typography.labelMedium)
}

/**
 * The captured `context` is used on each click to open the background-play settings. The button
 * spans the full width, inset by the section and margin spacing.
 */
fun backgroundPlayButton(context: Context, label: @Composable RowScope.() -> Unit): @Composable () -> Unit = {
    ButtonMMD(onClick={BackgroundPlay.openSettings(context)},modifier=Modifier.fillMaxWidth().padding(vertical=Space.Section,horizontal=Space.Margin)){ label() }
}

/**
 * A null `email` shows "ChatGPT" as the value instead.
 */
fun signedInRow(session: Session): @Composable () -> Unit = {
    ValueRow("Signed in",session.email ?: "ChatGPT")
}

/**
 * Only the Notion tool gets its own hint, ending in an ellipsis character. Every other tool gets
 * the generic token hint.
 */
fun tokenPlaceholder(tool: SnipExport.Tool): @Composable () -> Unit = {
    TextMMD(if (tool == SnipExport.Tool.Notion) "Paste secret (ntn_\u2026)" else "Paste access token")
}

/**
 * The "Container" layout id lets a parent custom layout find this child. `propagateMinConstraints`
 * passes the box's minimum size down to `content`.
 */
fun containerBox(content: @Composable () -> Unit): @Composable () -> Unit = {
    Box(Modifier.layoutId("Container"),propagateMinConstraints=true){ content()}
}
