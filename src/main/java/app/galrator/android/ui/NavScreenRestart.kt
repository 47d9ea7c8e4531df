/*
 * Re-enters one of several screens that each take a Nav and a String argument, choosing the screen
 * by classId. An instance holds the Nav, the argument and a changed bit mask, and is later invoked
 * as a composable, so every call passes the same stored values again.
 */
package app.galrator.android.ui

import androidx.compose.runtime.Composable
import app.galrator.android.Nav

/**
 * classId picks the branch in invoke, and arg is handed unchanged to whichever screen that branch
 * calls.
 */
class NavScreenRestart private constructor(
    private val classId: Int,
    private val nav: Nav,
    private val arg: String,
    private val changed: Int,
) {

    /**
     * Fixes classId at 0, so an instance built this way always renders GonePage.
     */
    constructor(changed: Int, nav: app.galrator.android.Nav, arg: String) : this(0, nav, arg, changed)

    /**
     * Takes the same fields as the private constructor but with classId last. Any value above 11
     * behaves like 11 and renders SnipToolScreen.
     */
    constructor(nav: app.galrator.android.Nav, arg: String, changed: Int, classId: Int) : this(classId, nav, arg, changed)

    @Composable
    operator fun invoke() {
        when (classId) {
            0 -> {
                GonePage(nav, arg)
            }
            1 -> {
                InstructionsScreen(nav, arg)
            }
            // Ids 2 and 3 make the same PlaylistScreen call. Likewise 4 and 5, 6 and 7, 8 and
            // 9, and 11 and every higher id each render the same screen, so callers may use either
            // id of a pair.
            2 -> {
                PlaylistScreen(nav, arg)
            }
            3 -> {
                PlaylistScreen(nav, arg)
            }
            4 -> {
                EpisodeScreen(nav, arg)
            }
            5 -> {
                EpisodeScreen(nav, arg)
            }
            6 -> {
                ShowSettingsScreen(nav, arg)
            }
            7 -> {
                ShowSettingsScreen(nav, arg)
            }
            8 -> {
                ShowScreen(nav, arg)
            }
            9 -> {
                ShowScreen(nav, arg)
            }
            10 -> {
                SettingsPickScreen(nav, arg)
            }
            11 -> {
                SnipToolScreen(nav, arg)
            }
            else -> {
                SnipToolScreen(nav, arg)
            }
        }
    }
}
