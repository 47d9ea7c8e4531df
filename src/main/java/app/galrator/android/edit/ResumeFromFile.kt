/*
 * Switches playback of an episode from the stream to its local file. This happens only when that
 * episode is the one the player shows and the player is streaming. The library must also know the
 * episode and have a local file for it. Otherwise nothing happens.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.galrator.android.edit

import app.galrator.android.GalratorApp

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

/**
 * A suspend lambda that moves the player from the stream to the downloaded file
 * when the episode is the one playing.
 */
internal class ResumeFromFile(
    val id: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ResumeFromFile(
            this.id,
            completion as Continuation<Any?>
        )
    }

    /**
     * Runs the body on a fresh copy and always returns Unit.
     */
    override fun invoke(
        p1: CoroutineScope,
        p2: Continuation<Unit>
    ): Any? {
        (create(p1, p2 ) as ResumeFromFile).invokeSuspend(Result.success(Unit))
        return Unit
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val app = GalratorApp.app
        val player = GalratorApp.player
        // Checking the player's current episode id means a finished download never interrupts a
        // different episode.
        if (player.ui.value.episodeId == this.id && player.isStreaming()) {
            val episode = GalratorApp.lib.episode(this.id)
            if (episode != null) {
                val localFile = GalratorApp.lib.localFile(episode)
                // A null local file leaves the stream playing as it was.
                if (localFile != null) {
                    player.continueFromFile(episode, localFile)
                }
            }
        }
        return Unit
    }
}
