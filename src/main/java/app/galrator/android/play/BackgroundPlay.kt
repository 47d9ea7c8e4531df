/*
 * Whether the system lets playback carry on in the background, and the way to the settings
 * screens that allow it. Battery optimisation counts as blocking: the settings page asks for
 * Unrestricted, or Don't optimize. sentToSettings remembers that a settings screen was opened, so
 * the next resume can say whether the change took.
 */
package app.galrator.android.play

import android.app.Activity
import android.content.Context
import android.os.PowerManager
import app.galrator.android.CapturedAction

object BackgroundPlay {
    /** True after openSettings started a settings screen, until the activity resumes again. */
    var sentToSettings = false

    /** True while background play is blocked, that is while the app is battery-optimised. */
    fun check(activity: Activity): Boolean {
        val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        return !power.isIgnoringBatteryOptimizations(activity.packageName)
    }

    /** Opens the first battery settings screen that starts (CapturedAction kind 5). */
    fun openSettings(context: Context) {
        CapturedAction(5, context).invoke()
    }
}
