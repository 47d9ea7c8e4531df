/*
 * Welcome, shown over Home on the first launch when no show is followed (and from Settings): what
 * the app is, "Add a podcast" and "Set up AI editing". Back, or either button, leaves it: the
 * buttons put their screen in its place, so back from there lands where Welcome was opened.
 * Also the navigation actions of the Welcome and Settings rows that lead on from it.
 */
package app.galrator.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.galrator.android.Nav
import app.galrator.android.Screen

/** The screens the Welcome and Settings rows lead to, by id: 0 Add, 2 and 7 AI editing, 3 Snips. */
class WelcomeScreenNavLambda(private val id: Int, private val nav: Nav) : () -> Unit {
    override fun invoke() {
        when (id) {
            // Welcome's buttons take Welcome's place.
            0 -> {
                nav.back()
                nav.push(Screen.Add)
            }
            7 -> {
                nav.back()
                nav.push(Screen.SettingsAi)
            }
            3 -> nav.push(Screen.SettingsSnips)
            else -> nav.push(Screen.SettingsAi)
        }
    }
}

/** The labels of Welcome's two buttons. */
object WelcomeScreenSingletons {
    val buttonContent: @Composable RowScope.() -> Unit = ComposableSingletonsWelcomeScreen.addPodcastLabel
    val outlinedButtonContent: @Composable RowScope.() -> Unit = ComposableSingletonsWelcomeScreen.setUpAiLabel
}

@Composable
fun WelcomeScreen(nav: Nav) {
    Column(Modifier.fillMaxSize()) {
        BackSlot("Back", { nav.back() })
        PagedColumn(Modifier.weight(1f)) {
            item { ComposableSingletonsWelcomeScreen.calmPlayerTitle() }
            item { ComposableSingletonsWelcomeScreen.followShowsIntro() }
            item { SettingsScreenLambda(5, nav)() }
            item { ComposableSingletonsWelcomeScreen.aiSectionRule() }
            item(fill = true) { ComposableSingletonsWelcomeScreen.aiEditingTitle() }
            item { SettingsScreenLambda(6, nav)() }
            item { ComposableSingletonsWelcomeScreen.bottomSpacer24() }
        }
    }
}
