/*
 * A single hiddenLatest value serves both branches: it is the count passed to ExplicitHiddenRow,
 * and it is the problem count summarized under the report link.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.galrator.android.Nav

/**
 * Kind 0 shows the row about hidden explicit episodes; any other kind shows the
 * "Report a problem" link with the number of problems noted.
 */
class ExplicitOrReportLambda(
    val hiddenLatest: Int,
    val kind: Int,
    val nav: Nav,
) {
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                ExplicitHiddenRow(hiddenLatest, nav)
            }
            else -> {
                // The summary is worded from the count: 0 gives no summary, 1 gives "1 problem
                // noted" and 3 gives "3 problems noted".
                val summary = when (hiddenLatest) {
                    0 -> null
                    1 -> "1 problem noted"
                    else -> "$hiddenLatest problems noted"
                }
                // The click handler is rebuilt only when nav changes; otherwise the same instance
                // is reused across recompositions.
                val function = remember(nav) { CommonNavLambda(8, nav) }
                SettingsLink("Report a problem", summary, function)
            }
        }
    }
}
