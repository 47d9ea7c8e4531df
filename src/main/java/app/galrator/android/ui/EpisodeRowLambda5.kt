/*
 * For one episode, composes a centered 44dp Box holding a PickMark while pickingNow is true, or
 * RowAction for the episode and nav otherwise. The mark is checked when picking.picked contains
 * the episode's id. The Box is emitted directly through the composer's node API, which relies on
 * the suppressed internal members. If pickingNow is true while picking is null, the !! throws.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.galrator.android.ui

import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import app.galrator.android.Nav
import app.galrator.android.model.Episode

class EpisodeRowLambda5(
    val nav: Nav,
    val episode: Episode,
    val picking: Picking?,
    val pickingNow: Boolean,
) : Function2<Composer, Int, Unit> {
  public override fun invoke(p1: Composer, p2: Int) {
    if ((p2 and 3) == 2 && p1.skipping) {
      p1.skipToGroupEnd()
    } else if (pickingNow) {
      p1.startReplaceGroup(-216910417)
      // Centered 44dp box holding the pick mark.
      val modifier = Modifier.size(44.dp)
      val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
      val compoundKeyHash = p1.compoundKeyHash
      val localMap = p1.currentCompositionLocalMap
      val materialized = p1.materializeModifier(modifier)
      p1.startReusableNode()
      // A first composition creates a new layout node; later passes reuse the node already in the
      // slot table.
      if (p1.inserting) {
        p1.createNode(ComposeUiNode.Constructor)
      } else {
        p1.useNode()
      }
      Updater<ComposeUiNode>(p1).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
      Updater<ComposeUiNode>(p1).set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
      // The key hash is stored and applied only on insert or when it differs from the remembered
      // one, so the node is not updated on every pass.
      if (p1.inserting || p1.rememberedValue() != compoundKeyHash) {
        p1.updateRememberedValue(compoundKeyHash)
        p1.apply(compoundKeyHash, ComposeUiNode.SetCompositeKeyHash)
      }
      Updater<ComposeUiNode>(p1).set(materialized, ComposeUiNode.SetModifier)
      PickMark(picking!!.picked.contains(episode.id), 0.dp, p1, 0)
      p1.endNode()
      p1.endReplaceGroup()
    } else {
      p1.startReplaceGroup(-216906693)
      RowAction(episode, nav, p1, 0)
      p1.endReplaceGroup()
    }
  }
}
