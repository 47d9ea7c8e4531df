/*
 * Composes the show preview as a padded outer column holding a row and a full-width add button;
 * the row holds the artwork and an inner text column with the title, an optional author and a
 * status line. Each of the three layout nodes is built in the same order: measure policy, key
 * hash, composition locals and modifier are gathered; a reusable node is started, then created or
 * reused; then policy, locals, key hash and modifier are set on it. The status line is derived
 * from detailsState and details. The button's click handler is remembered across recompositions.
 * Every end call must match an earlier start, so adding or removing a node means adjusting the
 * closing calls too.
 */
package app.galrator.android.ui

import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.Typography
import androidx.compose.material3.TypographyKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Actual_jvmKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import app.galrator.android.Nav
import app.galrator.android.feeds.SearchResult
import com.calralin.mmd.components.button.ButtonMMD
import com.calralin.mmd.components.text.TextMMD
import java.util.Locale
import kotlin.math.MathKt
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.internal.ContextScope

/**
 * Body of the show preview: artwork, title and author, the episode count (or the loading or
 * failure state) with an explicit mark, and a full-width button that is disabled while the show
 * is being added.
 */
class ShowPreviewContentLambda(
    val scope: ContextScope,
    val show: SearchResult,
    val read: Deferred<*>,
    val nav: Nav,
    val details: ShowDetails?,
    val detailsState: MutableState<*>,
    val addingState: MutableState<*>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        val impl = composer as ComposerImpl
        // When the change bits report no changed input and the composer is skipping, the whole
        // preview is left as it was composed last time.
        if ((changed and 3) == 2 && impl.skipping) {
            impl.skipToGroupEnd()
        } else {
            val companion = Modifier.Companion
            val margin = Space.Margin
            val gap = 12f
            // The gap of 12 is used twice, for the padding passed here and for the spacing between
            // the outer column's children, so changing it moves both.
            val modifier = SpacerKt.padding_qDBjuR0(companion, margin, 16f, margin, gap)
            val start = Alignment.Start
            // Children of the outer column sit 12 apart and line up at the start edge.
            val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.SpacedAligned(gap), start, impl, 6)
            val columnHash = impl.compoundKeyHash
            val columnLocals = impl.currentCompositionLocalScope()
            val columnModifier = Actual_jvmKt.materializeModifier(impl, modifier)
            val constructor = ComposeUiNode.Constructor
            impl.startReusableNode()
            // A new layout node is only created on first insertion; on recomposition the existing
            // node at this position is reused.
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            AnchoredGroupPath.set_impl(impl, columnPolicy, setMeasurePolicy)
            val setLocals = ComposeUiNode.SetResolvedCompositionLocals
            AnchoredGroupPath.set_impl(impl, columnLocals, setLocals)
            val setKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written to the node only when it is being inserted or differs from
            // the remembered hash, which avoids a redundant update on every recomposition.
            if (impl.inserting || impl.rememberedValue() != columnHash) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(columnHash, impl, columnHash, setKeyHash)
            }
            val setModifier = ComposeUiNode.SetModifier
            AnchoredGroupPath.set_impl(impl, columnModifier, setModifier)

            // The row adds no spacing between the artwork and the text; the 12 gap comes from the
            // start padding the text column gets.
            val rowPolicy = RowKt.rowMeasurePolicy(Arrangement.Start, Alignment.Top, impl, 0)
            val rowHash = impl.compoundKeyHash
            val rowLocals = impl.currentCompositionLocalScope()
            val rowModifier = Actual_jvmKt.materializeModifier(impl, companion)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, rowPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, rowLocals, setLocals)
            if (impl.inserting || impl.rememberedValue() != rowHash) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(rowHash, impl, rowHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, rowModifier, setModifier)

            // The search result's artwork wins, and details only fill in when it is missing; with
            // neither, a null URL is passed on.
            val artworkUrl = show.artworkUrl ?: details?.artworkUrl
            MathKt.Artwork_942rkJo(artworkUrl, SizeKt.size_3ABfNKs(companion, 96f), 0f, 256, impl, 3120, 4)

            val textModifier = SpacerKt.`padding_qDBjuR0$default`(companion, gap, 0f, 0f, 0f, 14)
            // Title, author and status are stacked 4 apart.
            val textPolicy = ColumnKt.columnMeasurePolicy(Arrangement.SpacedAligned(4f), start, impl, 6)
            val textHash = impl.compoundKeyHash
            val textLocals = impl.currentCompositionLocalScope()
            val textNodeModifier = Actual_jvmKt.materializeModifier(impl, textModifier)
            impl.startReusableNode()
            if (impl.inserting) {
                impl.createNode(constructor)
            } else {
                impl.useNode()
            }
            AnchoredGroupPath.set_impl(impl, textPolicy, setMeasurePolicy)
            AnchoredGroupPath.set_impl(impl, textLocals, setLocals)
            if (impl.inserting || impl.rememberedValue() != textHash) {
                `BackEventCompat$$ExternalSyntheticOutline0`.m(textHash, impl, textHash, setKeyHash)
            }
            AnchoredGroupPath.set_impl(impl, textNodeModifier, setModifier)

            val typography = TypographyKt.LocalTypography
            val titleLarge = (impl.consume(typography) as Typography).titleLarge
            TextMMD(
                show.title, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 2, false, 3, 0,
                null, titleLarge, impl, 0, 3120, 55294,
            )
            // The replace group surrounds the optional author text, so the slot layout stays
            // consistent whether or not the author is shown.
            impl.startReplaceGroup(1664777716)
            // An empty or whitespace-only author produces no text at all.
            if (!show.author.isBlank()) {
                val authorStyle = (impl.consume(typography) as Typography).labelMedium
                TextMMD(
                    show.author, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 2, false, 2,
                    0, null, authorStyle, impl, 0, 3120, 55294,
                )
            }
            impl.end(false)

            // No result yet means the feed is still loading; a result without details means it failed.
            val status = if (detailsState.value == null) {
                "Loading\u2026"
            } else if (details == null) {
                "Couldn't load the feed."
            } else {
                // Locale.US fixes the grouping separator: a count of 1 gives "1 episode", 0 gives
                // "0 episodes" and 1234 gives "1,234 episodes".
                val count = details.count
                if (count == 1) "1 episode" else String.format(Locale.US, "%,d episodes", count)
            }
            // The explicit flag is true when the search result says explicit, or when details have
            // loaded and say explicit; while loading or after a failure only the search result
            // counts.
            val statusText = status.withExplicit(show.explicit || details != null && details.explicit)
            val statusStyle = (impl.consume(typography) as Typography).labelMedium
            TextMMD(
                statusText, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                ExplicitMark, null, statusStyle, impl, 0, 0, 98302,
            )
            // The first end closes the text column and the second closes the row.
            impl.end(true)
            impl.end(true)

            // The button is enabled only while addingState holds false.
            val enabled = !(addingState.value as Boolean)
            val buttonModifier = SizeKt.fillMaxWidth(companion, 1f)
            impl.startReplaceGroup(-1142007910)
            // The bitwise or evaluates every changed check, so each input is recorded by the
            // composer even when an earlier one already reports a change.
            val invalid = impl.changedInstance(scope) or impl.changed(show) or
                impl.changedInstance(read) or impl.changed(nav)
            var onClick = impl.rememberedValue()
            // Composer.Empty means no handler has been remembered yet, which is the case on first
            // composition.
            if (invalid || onClick === Composer.Empty) {
                onClick = `PagingKt$$ExternalSyntheticLambda25`(scope, addingState, show, read, nav, 1)
                impl.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val function = onClick as () -> Unit
            impl.end(false)
            ButtonMMD(
                function, buttonModifier, enabled, null, null, null, null,
                `ComposableSingletons$ScreensKt`.lambda_7, impl, 12582960, 120,
            )
            // Closes the outer column that was opened at the top of the preview.
            impl.end(true)
        }
    }
}
