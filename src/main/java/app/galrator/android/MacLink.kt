/*
 * Serves this phone's podcast library to a companion computer that reaches it through adb. Reads
 * go through openFile, which answers JSON snapshots or hands over the raw audio file, and progress
 * reports come in through call, which routes to progress and then state. Every entry point runs
 * checkCaller first, so a refused caller or a package move stops the request before any library
 * access. All data comes from the shared GalratorApp.app library, player and settings, read fresh
 * on each request.
 */
package app.galrator.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor

import app.galrator.android.feeds.asTime
import app.galrator.android.model.Episode
import app.galrator.android.play.PlayerHub

import java.io.File
import java.io.FileNotFoundException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Lets a Mac companion read this phone's library over a USB cable.
 *
 * The Mac reaches the provider through adb: it reads `content://` URIs served
 * by [openFile] and reports listening progress through [call].
 *
 * Everything served here comes out of the same store the app itself uses.
 */
class MacLink : ContentProvider() {

  /**
   * Only the shell user (adb) and root are answered, and nothing is served
   * while the app is moving to its new package name.
   */
  private fun checkCaller() {
    // Read inside the incoming binder call, so this is the remote caller's uid rather than this
    // app's own.
    val uid = Binder.getCallingUid()
    if (uid != 2000 /* shell */ && uid != 0) throw SecurityException(
      "CompactCast's Mac link only answers the USB cable"
    )
    // The exception reaches the remote caller, so requests fail outright during a move.
    if (Move.state != Move.State.NONE) throw IllegalStateException(
      "CompactCast is moving to its new package name"
    )
  }

  /**
   * Nothing is set up here; each request reads GalratorApp.app when it arrives.
   */
  override fun onCreate() = true

  override fun query(
    uri: Uri, projection: Array<out String>?, selection: String?,
    selectionArgs: Array<out String>?, sortOrder: String?,
  ): Cursor? {
    checkCaller()
    // Queries are checked and then answered with no cursor; all reads go through openFile.
    return null
  }

  override fun getType(uri: Uri): String? {
    checkCaller()
    return when (uri.pathSegments.firstOrNull()) {
      "audio" -> episode(uri.pathSegments.getOrNull(1))
        ?.let { GalratorApp.app.lib.localFile(it) }
        ?.let { mimeOf(it) }
      null -> null
      else -> "application/json"
    }
  }

  /**
   * Writes are checked, then ignored, returning null or a count of 0.
   */
  override fun insert(uri: Uri, values: ContentValues?): Uri? { checkCaller(); return null }
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int { checkCaller(); return 0 }
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int { checkCaller(); return 0 }

  /** The Mac reports progress. Everything else is a read. */
  override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
    checkCaller()
    // Any exception here, including malformed JSON in arg, becomes an ok=false answer carrying its
    // message; exceptions from checkCaller happen before this and reach the caller.
    val out = runCatching {
      when (method) {
        METHOD_PROGRESS -> progress(JSONObject(arg ?: "{}"))
        else -> JSONObject().put("ok", false).put("error", "unknown method")
      }
    }.getOrElse { JSONObject().put("ok", false).put("error", it.message ?: "failed") }
    // The answer is always a Bundle with the JSON text under RESULT, never null.
    return Bundle().apply { putString(RESULT, out.toString()) }
  }

  /**
   * Applies a resume position reported by the Mac.
   *
   * A report is refused while the phone is playing that episode, and when it
   * is not newer than the last play the phone recorded.
   */
  private fun progress(o: JSONObject): JSONObject {
    val lib = GalratorApp.app.lib
    val id = o.optString("id")
    // An unknown id returns before any state is read, so that answer has no position or played
    // fields.
    val held = episode(id) ?: return JSONObject().put("ok", false).put("error", "unknown id")

    val player = GalratorApp.app.player
    val ui = player.ui.value
    // The player snapshot is taken once; the seek check further down uses the same snapshot.
    if (ui.episodeId == id && ui.playing)
      return state(id, held, false, error = "playing")

    // A missing stamp defaults to 0, which never passes the check below: with no stored stamp, 0
    // <= 0 gives "older".
    val at = o.optLong("at", 0)
    // A report older than the last play the phone recorded is discarded.
    if (at <= (held.lastPlayedAt ?: 0L)) return state(id, held, false, error = "older")

    val played = o.optBoolean("played", false)
    // A position that does not read as a time keeps the one already held.
    val position = o.optDouble("position", held.position).asTime() ?: held.position

    // Three cases: a played report, a report for an episode already played, and a plain position
    // report.
    if (played) {
      // The played branch writes only the flag and stamp; the reported position is not stored.
      lib.markPlayed(id, true)
      // Stamp it, so a later report of the same listening counts as older.
      lib.updateEpisode(id) { e -> e.copy(lastPlayedAt = at) }
    } else if (held.played) {
      // A played episode is not unmarked; only the stamp moves.
      lib.updateEpisode(id) { e -> e.copy(lastPlayedAt = at) }
    } else {
      lib.updateEpisode(id) { e -> e.copy(position = position, lastPlayedAt = at) }
      // The player holds this episode, so it seeks there too.
      if (ui.episodeId == id) {
        // The player is driven on the main thread, so the seek is posted there instead of running
        // on the thread that delivered the call.
        Handler(Looper.getMainLooper()).post {
          player.seek(position)
        }
      }
    }
    // The answer is built from a fresh read, so it shows what was stored rather than the values in
    // the report.
    return state(id, held, true)
  }

  /**
   * The episode's resume position, played flag and last-played stamp, read
   * again from the library, falling back to [held].
   */
  private fun state(id: String, held: Episode, ok: Boolean, error: String? = null): JSONObject {
    // If the episode has vanished since the lookup, the earlier copy is reported instead.
    val now = episode(id) ?: held
    return JSONObject()
      .put("ok", ok)
      .put("position", now.position)
      .put("played", now.played)
      .apply { now.lastPlayedAt?.let { put("lastPlayedAt", it) } }
      .apply { error?.let { put("error", it) } }
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    checkCaller()
    // Any mode other than plain "r", such as "rw" or "w", is refused.
    if (mode != "r") throw SecurityException("Read only")
    val segs = uri.pathSegments
    val id = segs.getOrNull(1)
    // The first path segment picks the answer: transcript/<id>, info, audio/<id>/0, item/<id> or
    // library.
    return when (segs.firstOrNull()) {
      // Which transcript exists: the edited one, the show's, or none.
      "transcript" -> {
        val e = episode(id) ?: throw FileNotFoundException("No episode $id")
        val lib = GalratorApp.app.lib
        val edited = lib.analysis(e.id)
        val shown = lib.shown(e.id)
        JSONObject()
          .put("id", e.id)
          .put("source", when {
            // An empty edited transcript counts as absent: with 0 edited lines and 10 shown lines,
            // the source is "show".
            edited?.transcript?.isNotEmpty() == true -> "edit"
            shown?.transcript?.isNotEmpty() == true -> "show"
            else -> "none"
          })
          // Lines come from the shown transcript, words from the edited analysis.
          .put("lines", JSONArray((shown?.transcript ?: emptyList()).map {
            // Each entry is a compact [start, end, text] array rather than an object.
            JSONArray().put(it.start).put(it.end).put(it.text)
          }))
          .put("words", JSONArray((edited?.wordTimings ?: emptyList()).map {
            JSONArray().put(it.start).put(it.end).put(it.text)
          }))
          .toFd()
      }
      "info" -> JSONObject().put("protocol", 1).put("app", "CompactCast").put("package", "app.galrator.android").put("version", "1.0.55").put("kind", "podcast").toFd()
      "audio" -> {
        val e = episode(id) ?: throw FileNotFoundException("No episode $id")
        // An episode has one track, index 0.
        if (segs.getOrNull(2) != "0") throw FileNotFoundException("An episode has one track")
        val file = GalratorApp.app.lib.localFile(e)
          ?.takeIf { it.exists() }
          ?: throw FileNotFoundException("Not downloaded")
        // Audio is handed over directly as a read-only descriptor, not copied through the cache.
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
      }
      "item" -> {
        val e = episode(id) ?: throw FileNotFoundException("No episode $id")
        val lib = GalratorApp.app.lib
        val player = GalratorApp.app.player

        val s = GalratorApp.app.settings.v
        val file = lib.localFile(e)?.takeIf { it.exists() }
        // A positive analysed duration wins over the feed's figure.
        val dur = lib.analysis(e.id)?.duration.takeIf { it != null && it > 0 } ?: e.duration

        val tracks = JSONArray()
        // An episode that is not downloaded still gets an answer, with an empty tracks array.
        if (file != null)
          tracks.put(JSONObject()
            .put("path", "audio/${e.id}/0")
            .put("type", mimeOf(file))
            .apply { if (dur != null) put("duration", dur) })

        val item = summary(e)
          .put("id", e.id)
          .put("tracks", tracks)
          .put("speed", lib.podcast(e.podcastId)?.rules?.speed ?: s.speed)
          .put("skipBack", s.skipBack)
          .put("skipAhead", s.skipForward)
          .put("chapters", JSONArray(PlayerHub.chaptersFor(e).map {
            JSONObject().put("title", it.title).put("start", it.start)
          }))
          .put("skips", JSONArray(player.skipsFor(e).map {
            JSONObject().put("start", it.start).put("end", it.end)
              .apply { it.kind?.let { k -> put("kind", k) } }
          }))
          .put("mutes", JSONArray(player.mutesFor(e).map {
            JSONObject().put("start", it.start).put("end", it.end)
          }))
        json(item)
      }
      "library" -> {
        val lib = GalratorApp.app.lib
        // Reads the current library state before the views are taken.
        lib.state.value

        val s = GalratorApp.app.settings.v

        // Each episode appears in one group only: in progress first, then
        // My Feed, then unplayed downloads.
        val inProgress = lib.views().inProgress
        // The set grows as groups are built, so downloads skip both in-progress and feed ids; an
        // episode in progress and in the feed appears only under In progress.
        val held = inProgress.mapTo(HashSet()) { it.id }
        val feed = lib.sortFeed(s.feedSort, lib.myFeed()).filter { it.id !in held }
        held += feed.map { it.id }
        val downloads = lib.views().downloads.filter { it.id !in held && !it.played }

        val groups = JSONArray()
        val items = JSONObject()
        for ((title, eps) in listOf(
          "In progress" to inProgress,
          "My Feed" to feed,
          "Downloads" to downloads,
        )) {
          // Empty groups are left out, and items holds only ids from groups that were written.
          if (eps.isEmpty()) continue
          groups.put(JSONObject().put("title", title)
            .put("items", JSONArray(eps.map { it.id })))
          for (e in eps) items.put(e.id, summary(e))
        }
        json(JSONObject()
          .put("updatedAt", System.currentTimeMillis())
          .put("groups", groups)
          .put("items", items))
      }
      else -> throw FileNotFoundException("Unknown: ${uri.path}")
    }
  }

  /** One episode's summary for the Mac. */
  private fun summary(e: Episode): JSONObject {
    val lib = GalratorApp.app.lib
    return JSONObject()
      .put("title", e.title)
      .put("subtitle", lib.podcast(e.podcastId)?.title ?: "")
      .apply { e.duration?.let { put("duration", it) } }
      .put("position", e.position)
      .put("played", e.played)
      .apply { e.lastPlayedAt?.let { put("lastPlayedAt", it) } }
      .put("playable", lib.localFile(e)?.exists() == true)
      // The episode's own cover, else the show's.
      .apply { (e.artworkUrl ?: lib.podcast(e.podcastId)?.artworkUrl)?.let { put("artUrl", it) } }
  }

  /**
   * Hands a JSON answer across as a file: written to a temporary file in the
   * cache, opened read-only, and unlinked at once.
   */
  private fun json(o: JSONObject): ParcelFileDescriptor {
    // context!! throws if the provider is not attached to a context.
    val dir = File(context!!.cacheDir, "maclink").apply { mkdirs() }
    val f = File.createTempFile("answer", ".json", dir)
    try {
      f.writeText(o.toString())
      // The finally block also removes the temporary file when the write or open throws.
      return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    } finally {
      // The open descriptor keeps the contents readable after the name is gone.
      f.delete()
    }
  }

  private fun JSONObject.toFd() = json(this)

  /**
   * A null id returns null without a library lookup.
   */
  private fun episode(id: String?): Episode? =
    id?.let { GalratorApp.app.lib.episode(it) }

  private companion object {
    const val RESULT = "json"
    const val METHOD_PROGRESS = "progress"

    /**
     * The extension is lowercased before matching; an unknown or missing extension falls back to
     * audio/mpeg.
     */
    fun mimeOf(file: File): String = when (file.extension.lowercase()) {
      "opus" -> "audio/opus"
      "ogg", "oga" -> "audio/ogg"
      "m4a", "aac", "mp4" -> "audio/mp4"
      else -> "audio/mpeg"
    }
  }
}
