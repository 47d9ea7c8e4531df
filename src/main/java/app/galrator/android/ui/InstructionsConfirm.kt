/*
 * Confirm handler for the instructions editor: every kind writes the current text under key and
 * then leaves the screen, so the value is stored before navigation moves away.
 */
package app.galrator.android.ui

import androidx.compose.runtime.MutableState

import app.galrator.android.Nav

/** Saves the edited instructions under [key] and goes back. */
internal class InstructionsConfirm(
    private val kind: Int,
    private val text: MutableState<String>,
    private val nav: Nav,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        when (this.kind) {
            0 -> {
                val value = this.text.value
                write(this@InstructionsConfirm.key, value)
                this.nav.back()
            }

            else -> {
                val value = this.text.value
                write(this@InstructionsConfirm.key, value)
                this.nav.back()
            }
        }
    }
}
