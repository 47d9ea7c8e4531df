/*
 * Fans one snip out to several export tools and reports one combined outcome.
 */
package app.galrator.android

import app.galrator.android.edit.SnipExport
import app.galrator.android.ui.Feedback

/** Sends a snip to each of the given tools in turn, then shows the first failure message, or a
 *  summary of where it went when none failed. */
internal suspend fun sendSnipEverywhere(tools: List<SnipExport.Tool>, id: String) {
    // Every tool is tried even after a failure, and any non-null return is taken as that tool's
    // error text.
    val failures = tools.mapNotNull { Actions.sendSnip(id, it) }
    Feedback.show(
        failures.firstOrNull() ?: "Sent to ${tools.joinToString(", ") { it.label }}.",
        6L,
    )
}
