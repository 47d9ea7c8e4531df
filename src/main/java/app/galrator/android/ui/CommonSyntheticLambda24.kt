/*
 * Re-enters one of several screens that each take a Nav and a String argument, choosing the screen
 * by classId. An instance holds the Nav, the argument and a changed bit mask, and is later invoked
 * with a ComposerImpl and an Int, so every call passes the same stored values again. The result is
 * always Unit.
 */
package app.galrator.android.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import app.galrator.android.Nav
import app.galrator.android.feeds.Net

/**
 * classId picks the branch in invoke, and arg is handed unchanged to whichever screen that branch
 * calls.
 */
class CommonSyntheticLambda24 private constructor(
    private val classId: Int,
    private val nav: Nav,
    private val arg: String,
    private val changed: Int,
) : (Any?, Any?) -> Any {

    /**
     * Fixes classId at 0, so an instance built this way always renders GonePage.
     */
    constructor(changed: Int, nav: app.galrator.android.Nav, arg: String) : this(0, nav, arg, changed)

    /**
     * Takes the same fields as the private constructor but with classId last. Any value above 11
     * behaves like 11 and renders SnipToolScreen.
     */
    constructor(nav: app.galrator.android.Nav, arg: String, changed: Int, classId: Int) : this(classId, nav, arg, changed)

    override fun invoke(composer: Any?, flags: Any?): Any {
        // Both casts run before any branch, so invoking with anything other than a ComposerImpl
        // and an Int throws ClassCastException.
        val impl = composer as ComposerImpl
        flags as Int
        when (classId) {
            0 -> {
                // Bit 0 is set before updateChangedFlags, so changed = 6 is passed in as 7, while
                // 7 stays 7. Every branch repeats this step.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                GonePage(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            1 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                InstructionsScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            // Ids 2 and 3 make the same Net.PlaylistScreen call. Likewise 4 and 5, 6 and 7, 8 and
            // 9, and 11 and every higher id each render the same screen, so callers may use either
            // id of a pair.
            2 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                Net.PlaylistScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            3 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                Net.PlaylistScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            4 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                EpisodeScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            5 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                EpisodeScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            6 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ShowSettingsScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            7 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ShowSettingsScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            8 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ShowScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            9 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                ShowScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            10 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                SettingsPickScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            11 -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                SnipToolScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
            else -> {
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(changed or 1)
                SnipToolScreen(updateChangedFlags, impl, nav, arg)
                return Unit
            }
        }
    }
}
