/*
 * The media session service that keeps playback alive in the background. It wraps the shared
 * player in one MediaSession, so the system media controls, headsets and the lock screen reach
 * it, and media3 posts the playback notification from the session. PlayerHub.startService starts
 * it once playback begins; running and session are set while it exists.
 */
package app.galrator.android.play

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import app.galrator.android.GalratorApp
import app.galrator.android.MainActivity

class PlaybackService : MediaSessionService() {
    companion object {
        /** The running service, or null when it is not running. */
        var running: PlaybackService? = null

        /** The session over the shared player; set when the service is created. */
        lateinit var session: MediaSession
    }

    override fun onCreate() {
        super.onCreate()
        // Tapping the notification opens the app.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaSession.Builder(this, GalratorApp.player.player)
            .setSessionActivity(open)
            .build()
        // Started rather than bound, so the session is added here for its notification.
        addSession(session)
        running = this
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = session

    override fun onDestroy() {
        running = null
        // The player belongs to PlayerHub and outlives the service; only the session goes.
        session.release()
        super.onDestroy()
    }
}
