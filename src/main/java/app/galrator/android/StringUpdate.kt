/*
 * Applies one stored string, s, to a single argument in one of many ways, chosen by the integer
 * classId that the instance is built with. invoke casts the argument to the type its case expects
 * and either returns a copy of a model object with s placed in one field, or writes s into a JSON
 * builder, a semantics configuration or the shared library and returns Unit. The argument's type
 * must match classId, or the cast throws ClassCastException. Case 5 builds a nested object by
 * creating another instance with classId 6.
 */
package app.galrator.android

import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.contentDescription

import app.galrator.android.SharedHelpers.Companion.keptAfterUnfollow
import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import app.galrator.android.model.LibraryData
import app.galrator.android.model.Settings
import app.galrator.android.model.ShowRules

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class StringUpdate(
    val s: String,
    val classId: Int,
) : Function1<Any?, Any?> {
  /**
   * Any unlisted classId, including negative ones, falls to the else branch and expects
   * Settings.Values.
   */
  public override fun invoke(p1: Any?): Any = when (classId) {
    0 -> {
        val r = p1 as ShowRules
        // Only lessons matching both the kind "skippedChapter" and the exact text s are removed,
        // so a lesson whose text equals s but has another kind stays.
        r.copy(lessons = r.lessons.filterNot { it.kind == "skippedChapter" && it.text == s })
    }
    1 -> (p1 as Episode).copy(preview = s)
    2 -> {
        (p1 as JsonObjectBuilder).put("parts", buildJsonArray {
            add(buildJsonObject { put("text", s) })
        })
        Unit
    }
    3 -> {
        (p1 as JsonObjectBuilder).put("thinkingLevel", s)
        Unit
    }
    4 -> {
        (p1 as JsonArrayBuilder).add(buildJsonObject { put("text", s) })
        Unit
    }
    5 -> {
        (p1 as JsonArrayBuilder).add(buildJsonObject {
            put("type", "text")
            // The inner object's content comes from case 6, so it is capped the same way.
            putJsonObject("text") { StringUpdate(s, 6).invoke(this) }
        })
        Unit
    }
    6 -> {
        (p1 as JsonObjectBuilder).put("content", s.take(1_900))
        Unit
    }
    7 -> (p1 as Settings.Values).copy(geminiKey = s)
    // Drops untouched episodes of unfollowed podcasts (unless referenced by s or a playlist),
    // then podcasts that are neither followed nor still have episodes.
    8 -> (p1 as LibraryData).let { d ->
        val podcastIds = d.podcasts.mapTo(mutableSetOf()) { it.id }
        val followed = d.podcasts.filter { it.followed }
        val followedIds = followed.mapTo(mutableSetOf()) { it.id }
        val playlistEpIds = d.playlists.flatMapTo(mutableSetOf()) { it.episodeIds }
        // The first clause drops episodes whose podcast is missing unless they are downloaded,
        // even if a playlist lists them. The second clause keeps an unfollowed podcast's episode
        // when it has any sign of use, such as a position of 12.5.
        val kept = d.episodes.filterValues { e ->
            (e.podcastId in podcastIds || e.isDownloaded) &&
                (e.podcastId in followedIds || e.isDownloaded || e.editRequested ||
                    e.position > 0.0 || e.state != EditState() || e.id == s || e.id in playlistEpIds)
        }
        // An unfollowed podcast survives only if at least one kept episode still points to it.
        val stillListed = kept.values.mapTo(mutableSetOf()) { it.podcastId }
        val keptPodcasts = d.podcasts.filter { it.followed || it.id in stillListed }
        // When nothing was removed, the same instance is returned rather than a copy.
        if (kept.size == d.episodes.size && keptPodcasts.size == d.podcasts.size) {
            d
        } else {
            d.copy(
                podcasts = keptPodcasts,
                episodes = kept,
                upNext = d.upNext.filter { id -> id in kept },
                playlists = d.playlists.map { p ->
                    p.copy(episodeIds = p.episodeIds.filter { id -> id in kept })
                },
            )
        }
    }
    // Unfollows podcast s: keeps it unfollowed while some of its episodes remain, else removes it.
    9 -> (p1 as LibraryData).let { d ->
        val kept = d.episodes.filterValues { e ->
            e.podcastId != s || keptAfterUnfollow(e)
        }
        // upNext and the playlists are filtered against the kept map, so no id is left pointing at
        // a removed episode.
        d.copy(
            podcasts = if (kept.values.any { it.podcastId == s }) {
                d.podcasts.map { if (it.id == s) it.copy(followed = false) else it }
            } else d.podcasts.filterNot { it.id == s },
            episodes = kept,
            upNext = d.upNext.filter { id -> id in kept },
            playlists = d.playlists.map { p ->
                p.copy(episodeIds = p.episodeIds.filter { id -> id in kept })
            },
        )
    }
    10 -> (p1 as LibraryData).let { d ->
        d.copy(playlists = d.playlists.filterNot { it.id == s })
    }
    11 -> (p1 as LibraryData).let { d -> d.copy(upNext = d.upNext - s) }
    12 -> {
        (p1 as SemanticsConfiguration).contentDescription = s
        Unit
    }
    13 -> {
        (p1 as SemanticsConfiguration).contentDescription = s
        Unit
    }
    14 -> {
        (p1 as SemanticsConfiguration).contentDescription = s
        Unit
    }
    15 -> (p1 as Settings.Values) // transcriptionServiceUrl: no such setting in this app
    16 -> (p1 as ShowRules).copy(injection = s)
    17 -> {
        (p1 as SemanticsConfiguration).contentDescription = s
        Unit
    }
    // Takes a set of episode ids and, inside one library edit, gives each matching episode a new
    // EditState built from s alone, so its other state fields take their defaults.
    18 -> {
        (p1 as Set<*>).let { ids -> GalratorApp.lib.edit { d ->
            d.copy(episodes = d.episodes.mapValues { (_, e) -> if (e.id in ids) e.copy(state = EditState(kind = s)) else e })
        } }
        Unit
    }
    // With s "ep-" and an episode id "42", the result is "ep-42".
    19 -> s + (p1 as Episode).id
    20 -> (p1 as ShowRules).withMode(s)
    21 -> (p1 as ShowRules).copy(compassModelOverride = s)
    22 -> (p1 as ShowRules).copy(host = s)
    // Stores the boolean as generateFullSkipMap in the rules for show s, then refreshes skips only
    // if the player has an episode loaded.
    23 -> {
        (p1 as Boolean).also { on ->
            GalratorApp.lib.updateRules(s) { it.copy(generateFullSkipMap = on) }
            GalratorApp.player.ui.value.episodeId?.let { GalratorApp.player.refreshSkips(it) }
        }
        Unit
    }
    24 -> (p1 as Settings.Values) // compassProvider: no such setting in this app
    25 -> (p1 as Settings.Values) // lang: no such setting in this app
    26 -> (p1 as Settings.Values) // transcriptionOgg: no such setting in this app
    27 -> (p1 as Settings.Values) // hostMap: no such setting in this app
    28 -> (p1 as Settings.Values) // preferredArticleUrl: no such setting in this app
    else -> (p1 as Settings.Values) // nightlyTopup: no such setting in this app
  }
}
