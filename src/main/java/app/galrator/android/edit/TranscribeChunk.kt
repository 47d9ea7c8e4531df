/*
 * Transcribes one chunk while holding a permit from a shared semaphore, which caps how many chunks
 * run at once. When Groq asks to wait, the state says so, with the count of finished chunks divided
 * by the total chunk count as progress. When it returns, the shared counter is bumped and progress
 * is reported again. The transcription is asked to stop when this scope is no longer active or the
 * stop callback returns true.
 */
package app.galrator.android.edit

import app.galrator.android.SharedHelpers.Companion.transcribe
import app.galrator.android.model.EditState
import app.galrator.android.model.Settings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.transcribeChunk(
    gate: Semaphore, settings: Settings, chunk: CloudTranscribe.Chunk, lang: String?,
    isStopped: () -> Boolean, id: String, done: Ref.IntRef, total: List<CloudTranscribe.Chunk>,
    setState: (EditState) -> Unit, outerScope: CoroutineScope,
): CloudTranscribe.Heard {
    // The permit is acquired before the try block, so the finally block only releases a permit
    // that is actually held.
    gate.acquire()
    try {
        // Progress example: with 2 chunks done and 4 chunks, a wait reports 2 / 4 = 0.5.
        val heard = transcribe(
            chunk,
            { seconds: Int ->
                EditRunner.setState(
                    id,
                    EditState("running", "Waiting ${seconds} s for Groq", done.element.toDouble() / total.size),
                    setState,
                )
            },
            { !isActive || isStopped() },
            settings.v.groqKey,
            lang,
        )
        // Chunks finish in parallel; count them under the shared scope's lock
        val finished = synchronized(outerScope) { ++done.element }
        EditRunner.setState(
            id,
            EditState("running", "Transcribing with Groq", finished.toDouble() / total.size),
            setState,
        )
        return heard
    } finally {
        // The permit is returned even on failure or cancellation, so chunks waiting in acquire can
        // still run.
        gate.release()
    }
}
