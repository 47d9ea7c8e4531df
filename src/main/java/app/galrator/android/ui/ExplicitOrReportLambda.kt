/*
 * A single hiddenLatest value serves both branches: it is the count passed to ExplicitHiddenRow,
 * and it is the problem count summarized under the report link. Both branches skip recomposition
 * when the change bits show no changed input and the composer is skipping.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import app.galrator.android.Nav

/**
 * Kind 0 shows the row about hidden explicit episodes; any other kind shows the
 * "Report a problem" link with the number of problems noted.
 */
class ExplicitOrReportLambda(
    val hiddenLatest: Int,
    val kind: Int,
    val nav: Nav,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                val impl = composer as ComposerImpl
                if ((changed and 3) == 2 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    ExplicitHiddenRow(hiddenLatest, nav, impl, 0)
                }
            }
            else -> {
                val impl = composer as ComposerImpl
                if ((changed and 3) == 2 && impl.skipping) {
                    impl.skipToGroupEnd()
                } else {
                    // The summary is worded from the count: 0 gives no summary, 1 gives "1 problem
                    // noted" and 3 gives "3 problems noted".
                    val summary = when (hiddenLatest) {
                        0 -> null
                        1 -> "1 problem noted"
                        else -> "$hiddenLatest problems noted"
                    }
                    impl.startReplaceGroup(1241805186)
                    val navChanged = impl.changed(nav)
                    var onClick = impl.rememberedValue()
                    // The click handler is rebuilt only when nav changes or when nothing has been
                    // remembered yet; otherwise the same instance is reused across recompositions.
                    if (navChanged || onClick === Composer.Empty) {
                        onClick = `CommonKt$$ExternalSyntheticLambda0`(8, nav)
                        impl.updateRememberedValue(onClick)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val function = onClick as () -> Unit
                    impl.end(false)
                    SettingsLink("Report a problem", summary, function, impl, 6)
                }
            }
        }
    }
}
