/*
 * Shared rows that draw one of the tree's drawings: the dotted divider between rows, the choice
 * row with its radio mark, and the screen header with its back slot.
 */
package app.galrator.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.galrator.android.BooleanSetter
import com.calralin.mmd.components.text.TextMMD

/** A dotted 1 px rule from [start] to Space.DividerEnd short of the end, drawn after a row. */
@Composable
fun RowDivider(start: Dp = Space.Margin) {
    Canvas(Modifier.fillMaxWidth().padding(start = start, end = Space.DividerEnd).height(1.dp)) {
        ContentLambda(5)(this)
    }
}

/**
 * One option of a choice list: a radio mark in a Space.ChoiceText column, then the label and an
 * optional detail line. The whole row picks it.
 */
@Composable
fun ChoiceRow(label: String, selected: Boolean, detail: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = Space.Row)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(end = Space.Margin),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(Space.ChoiceText), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(24.dp)) { BooleanSetter(5, selected)(this) }
        }
        Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
            TextMMD(label, style = MaterialTheme.typography.titleMedium)
            if (detail != null) {
                TextMMD(detail, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** The header's square back button; [description] is what accessibility services read. */
@Composable
fun BackSlot(description: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier.size(Space.BackSlot).semantics { contentDescription = description }
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        BackArrow()
    }
}

/**
 * A screen's top bar, Space.Header tall over a hairline: the back slot, the title on one line,
 * then the screen's own [actions].
 */
@Composable
fun Header(title: String, onBack: () -> Unit, backLabel: String, actions: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().height(Space.Header), verticalAlignment = Alignment.CenterVertically) {
            BackSlot(backLabel, onBack)
            TextMMD(
                title,
                Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge,
            )
            actions()
        }
        Hairline()
    }
}
