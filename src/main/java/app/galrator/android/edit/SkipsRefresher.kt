/*
 * Asks the player to refresh the skips for one episode id, run as a coroutine body.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.galrator.android.edit

import app.galrator.android.GalratorApp

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

import kotlinx.coroutines.CoroutineScope

/**
 * A suspend lambda that makes the player refresh the skips of the episode.
 */
internal class SkipsRefresher(
    val id: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // Only the id is carried into the new instance.
        return SkipsRefresher(this.id, completion as Continuation<Any?>)
    }

    /**
     * Runs the body directly on a fresh copy and always returns Unit.
     */
    override fun invoke(
        p1: CoroutineScope,
        p2: Continuation<Unit>
    ): Any? {
        (create(p1, p2 ) as SkipsRefresher).invokeSuspend(Result.success(Unit))
        return Unit
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val app = GalratorApp.app
        val player = GalratorApp.player
        // Nothing here waits after refreshSkips; the body ends as soon as that call returns.
        player.refreshSkips(this.id)
        return Unit
    }
}
