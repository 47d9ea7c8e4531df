/*
 * Each stored composable lambda invokes one prebuilt piece from FixedPiece, or a button
 * label from SnipsScreenLambda. The same lambda object can then be handed to content slots on every
 * composition.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
object ComposableSingletonsWelcomeScreen {
    val calmPlayerTitle: @Composable () -> Unit = { FixedPiece.welcomeTitle() }
    val followShowsIntro: @Composable () -> Unit = { FixedPiece.welcomeIntroNote() }
    val aiSectionRule: @Composable () -> Unit = { FixedPiece.topPaddedHairline() }
    val aiEditingTitle: @Composable () -> Unit = { FixedPiece.aiEditingTitle() }
    val addPodcastLabel: @Composable RowScope.() -> Unit = { SnipsScreenLambda.addPodcastLabel(this) }
    val setUpAiLabel: @Composable RowScope.() -> Unit = { SnipsScreenLambda.setUpAiLabel(this) }
    /**
     * FixedPiece.spacer24 has no branch of its own, so this draws the else branch's 24 dp spacer.
     */
    val bottomSpacer24: @Composable () -> Unit = { FixedPiece.spacer24() }
}
