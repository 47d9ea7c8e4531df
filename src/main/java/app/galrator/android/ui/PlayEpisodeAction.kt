/*
 * Handles playing an episode. If the episode is current, the player is toggled; otherwise the
 * episode is started. The Playing screen opens only when the episode is downloaded or openAnyway
 * is true.
 */
package app.galrator.android.ui

import app.galrator.android.Actions
import app.galrator.android.GalratorApp
import app.galrator.android.Nav
import app.galrator.android.Screen
import app.galrator.android.model.Episode

class PlayEpisodeAction(
    private val isCurrent: Boolean,
    private val episode: Episode,
    private val openAnyway: Boolean,
    private val nav: Nav,
) : () -> Any? {

    override fun invoke(): Any? {
        if (isCurrent) {
            GalratorApp.player.toggle()
        } else {
            Actions.play(episode, false)
        }
        if (episode.isDownloaded || openAnyway) {
            val playing = Screen.Playing
            nav.open(playing)
        }
        return kotlin.Unit
    }
}
