/*
 * Clears Compose focus when the soft keyboard goes from shown to hidden. It checks on every layout
 * pass of the root view and keeps the earlier state in a shared boolean ref.
 */
package app.galrator.android.ui

import android.view.View
import android.view.ViewTreeObserver

import androidx.compose.ui.focus.FocusManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.jvm.internal.Ref

internal class SettingsSearchLayoutListener(
        private val root: View,
        private val imeWasVisibleRef: Ref.BooleanRef,
        private val focusOwner: FocusManager,
) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
                // Without root insets the keyboard counts as hidden.
                val imeVisible = ViewCompat.getRootWindowInsets(root)?.isVisible(WindowInsetsCompat.Type.ime()) ?: false

                // Only a shown-to-hidden change clears focus. Later hidden passes do nothing
                // because the flag was reset.
                if (imeVisible) {
                        imeWasVisibleRef.element = true
                } else if (imeWasVisibleRef.element) {
                        // IME was visible, but is currently hidden! Clear focus!
                        imeWasVisibleRef.element = false
                        focusOwner.clearFocus()
                }
        }
    }
