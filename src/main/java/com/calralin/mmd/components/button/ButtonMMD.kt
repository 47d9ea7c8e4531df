/*
 * The design system's buttons: a filled black button and an outlined one, both flat (no shadow),
 * taking material3 Button's shape, colours, border and padding.
 */
package com.calralin.mmd.components.button

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * Filled button. By default it has a black container, white content and material3's shape and
 * padding, and a caller can override any of these.
 */
@Composable
fun ButtonMMD(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.shape,
    colors: ButtonColors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.White),
    border: BorderStroke? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // elevation = null drops the shadow in every state, pressed included. The other arguments go
    // straight through, so disabled colours come from the given ButtonColors.
    Button(onClick, modifier, enabled, shape, colors, elevation = null, border = border, contentPadding = contentPadding, content = content)
}

/**
 * Outlined form. By default it has a transparent container, black content and a 1 dp black border;
 * passing border = null removes the outline.
 */
@Composable
fun OutlinedButtonMMD(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = ButtonDefaults.outlinedShape,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(contentColor = Color.Black),
    border: BorderStroke? = BorderStroke(1.dp, Color.Black),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // Same flattening as ButtonMMD: no elevation, and every other argument is forwarded unchanged
    // to material3 OutlinedButton.
    OutlinedButton(onClick, modifier, enabled, shape, colors, elevation = null, border = border, contentPadding = contentPadding, content = content)
}
