/*
 * The design system's text field: an outlined material3 field drawn in black ink, with the theme's
 * bodyLarge text and an optional placeholder.
 */
package com.calralin.mmd.components.text_field

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Exposes only the value, change handler, modifier, placeholder and single-line flag. The field is
 * controlled: it shows `value`, so typing appears only if onValueChange writes the new text back.
 */
@Composable
fun TextFieldMMD(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: @Composable (() -> Unit)? = null,
    singleLine: Boolean = false,
) {
    // The border is black whether focused or not, so focus shows only through the cursor and
    // material's thicker focused border. The placeholder uses the same grey as the theme's
    // outlineVariant.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = MaterialTheme.typography.bodyLarge,
        placeholder = placeholder,
        singleLine = singleLine,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.Black,
            unfocusedTextColor = Color.Black,
            cursorColor = Color.Black,
            focusedBorderColor = Color.Black,
            unfocusedBorderColor = Color.Black,
            focusedPlaceholderColor = Color(0xFF7A7A7A),
            unfocusedPlaceholderColor = Color(0xFF7A7A7A),
        ),
    )
}
