/*
 * Downloads an episode's audio into the library's episodes directory. The data streams into a
 * sibling `.part` file, which is renamed into place only after a full read that was not stopped. A
 * stop request is checked before every read. The Ref holders for step name, step start and last
 * update are handed unchanged to progress, so the caller sees progress through
 * status.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.galrator.android.edit

import app.galrator.android.feeds.Net
import app.galrator.android.feeds.StoppedException
import app.galrator.android.model.Episode
import app.galrator.android.model.Library

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

/**
 * A suspend lambda that downloads the episode's audio into the library. The data goes
 * to a `.part` file first, which is moved into place once the download is complete.
 */
internal class EpisodeDownloader(
    val episode: Ref.ObjectRef<Episode>,
    val lib: Library,
    val name: String,
    val isStopped: () -> Boolean,
    val stepName: Ref.ObjectRef<String>,
    val stepStart: Ref.LongRef,
    val lastUpdate: Ref.LongRef,
    val id: String,
    val status: (Any?) -> Unit,
    completion: Continuation<Any?>?) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {

  override fun create(
      value: Any?,
      completion: Continuation<*>
  ): Continuation<Unit> {
    // Copies every captured value into a fresh instance bound to the new continuation, passing the
    // same Ref objects so progress state stays shared with the caller.
    return EpisodeDownloader(episode,lib,name,isStopped,stepName,stepStart,lastUpdate,id,status,
        completion as Continuation<Any?>)
  }

  /**
   * Runs the body at once on a fresh copy and returns Unit whatever invokeSuspend returns. Any
   * exception from the download reaches the caller unchanged.
   */
  override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
    (create(p1, p2) as EpisodeDownloader).invokeSuspend(Result.success(Unit))
    return Unit
  }

  public override fun invokeSuspend(result: Result<Any?>): Any? {
    val url = episode.element.audioUrl
    val out = File(lib.episodesDir, name)
    val conn = Net.open(60_000, url)
    // A total of zero or less turns off both the progress updates and the short-body check below.
    val total = conn.contentLengthLong
    val part = File(out.path + ".part")
    try {
        try {
            conn.inputStream.use { ins ->
                FileOutputStream(part).use { o ->
                    val buf = ByteArray(65_536)
                    var n: Int
                    var done = 0L
                    var lastSignal = 0L
                    while (true) {
                        val stopped = isStopped.invoke()
                        if (stopped) throw StoppedException()
                        n = ins.read(buf)
                        if (n < 0) break
                        o.write(buf, 0, n)
                        done += n.toLong()
                        // A signal is sent only once more than 512 KiB has arrived since the last
                        // one. For example, with a total of 10_485_760 bytes, nine full 64 KiB
                        // reads give done = 589_824, which reports a fraction of about 0.056.
                        if (total > 0 && done - lastSignal > 512 * 1024) { // cap UI updates
                            lastSignal = done
                            val f = done.toDouble() / total
                            progress(stepName,stepStart,lastUpdate,id,status, "Downloading", f)
                        }
                    }
                    // A body cut short ends like a clean EOF, so the byte count decides.
                    if (done == 0L || (total > 0 && done < total)) {
                        // With a total of 1000 and only 800 bytes read, this throws. With no known
                        // length, only an empty body throws.
                        throw IOException("The download was cut short. It will try again.")
                    }
                }
            }
        } catch (ex: Exception) {
            // Every failure, including StoppedException, deletes the partial file before
            // rethrowing, so no `.part` file is left next to the output.
            part.delete(); throw ex
        }
    } finally { conn.disconnect() }
    // The rename runs only after the connection is closed. If it fails, the part file is removed
    // and the error names the save as the failing step.
    if (!part.renameTo(out)) {
        part.delete(); throw IOException("Couldn't save the download.")
    }
    return Unit
  }
}
