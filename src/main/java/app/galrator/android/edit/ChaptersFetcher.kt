/*
 * Fetches an episode's chapters through fetch as a coroutine body. The episode is read
 * from a shared Ref when the body runs, so it uses the caller's latest value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.galrator.android.edit

import app.galrator.android.feeds.fetch
import app.galrator.android.model.Episode

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * A suspend lambda that fetches the episode's chapters.
 */
internal class ChaptersFetcher(
    val episode: Ref.ObjectRef<Episode>,
    progress: Continuation<Any?>?
) : SuspendLambda(2, progress),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

    /**
     * The new instance keeps the same Ref, not a snapshot of the episode.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ChaptersFetcher(this.episode, completion as Continuation<Any?>)
    }

    override fun invoke(
        p1: CoroutineScope,
        p2: Continuation<Unit>
    ): Any? {
        // Unlike the downloader, this hands the fetched result back to the caller.
        return (create(p1, p2 ) as ChaptersFetcher).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // chaptersUrl must be set before this runs; a null here throws NullPointerException.
        return fetch(this.episode.element.chaptersUrl!!)
    }
}
