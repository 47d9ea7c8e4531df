/*
 * One function type whose flag picks among four unrelated jobs. It can copy edit and dismissal
 * fields between episodes, set played state on listed episodes in library data, set or clear a
 * show's speed rule, or add items to a paged scope. The casts on t and it must match the flag, or
 * they throw ClassCastException.
 */
package app.galrator.android

import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import app.galrator.android.model.LibraryData
import app.galrator.android.model.ShowRules
import app.galrator.android.play.PlayerHub
import app.galrator.android.ui.PagedScope
import app.galrator.android.ui.SettingsScreenLambda
import app.galrator.android.ui.SettingsScreensSingletons

class FlaggedUpdate(private val t: Any, private val b: Boolean, private val flag: Int) : (Any?) -> Any? {
    /**
     * Takes the Boolean first; both constructor orders build the same object.
     */
    constructor(b: Boolean, t: Any, flag: Int) : this(t, b, flag)

    override fun invoke(it: Any?): Any? = when (flag) {
        0 -> {
            // Keeps the argument's other fields but takes the edit request, request time and
            // dismissal from t. When b is true, state becomes a queued EditState.
            val source = t as Episode
            (it as Episode).copy(
                editRequested = source.editRequested,
                requestedAt = source.requestedAt,
                dismissed = source.dismissed,
                state = if (b) EditState("queued") else source.state,
            )
        }
        1 -> {
            val data = it as LibraryData
            // One timestamp is shared by every episode marked here; the episode map is copied, so
            // data itself is not changed.
            val now = System.currentTimeMillis()
            val episodes = data.episodes.toMutableMap()
            val ids = t as ArrayList<String>
            for (id in ids) {
                val episode = episodes[id]
                // Ids missing from the map are skipped, not added; unmarking also clears playedAt.
                if (episode != null) {
                    episodes[id] = episode.copy(played = b, playedAt = if (b) now else null)
                }
            }
            // marking as played also takes the episodes out of Up Next
            val upNext = if (b) data.upNext - ids.toSet() else data.upNext
            data.copy(episodes = episodes, upNext = upNext)
        }
        // When b is true the rule takes the player's current speed; otherwise speed becomes null.
        2 -> (it as ShowRules).copy(speed = if (b) (t as PlayerHub.Ui).speed else null)
        else -> {
            val scope = it as PagedScope
            val screens = SettingsScreensSingletons
            scope.item(content = screens.searchIcon)
            scope.item(content = screens.batteryUnrestrictedStep)
            scope.item(content = screens.calralinOptimizeStep1)
            scope.item(fill = true, content = screens.calralinOptimizeStep2)
            // A chapter bar item (ChapterBarLambda5) stood here; the tree does not hold it.
            val nav = t as Nav
            scope.item { SettingsScreenLambda(5, nav)() }
            // Items are added in the order shown, and this one only when b is false.
            if (!b) {
                scope.item { SettingsScreenLambda(6, nav)() }
            }
            scope.item(content = screens.calralinRetryStep2)
            Unit
        }
    }
}
