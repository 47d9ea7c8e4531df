/*
 * Reads a file's MP3 chapter marks through MP3Chapters.read inside a coroutine body and returns
 * whatever that call yields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.galrator.android.edit

import java.io.File

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import app.galrator.android.feeds.MP3Chapters

import kotlinx.coroutines.CoroutineScope

/**
 * A suspend lambda that reads the [file].
 */
internal class ReadFile(
    val file: File,
    progress: Continuation<Any?>?
) : SuspendLambda(2, progress),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ReadFile(this.file,completion as Continuation<Any?>)
    }

    override fun invoke(
        p1: CoroutineScope,
        p2: Continuation<Unit>
    ): Any? {
        // Returns the read result of a fresh copy bound to the given continuation.
        return (create(p1, p2 ) as ReadFile).invokeSuspend(Result.success(Unit))
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // Any exception from the read passes out of invoke unchanged.
        return MP3Chapters.read(this.file)
    }
}
