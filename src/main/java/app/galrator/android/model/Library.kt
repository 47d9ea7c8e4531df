/*
 * The library: shows, episodes, Up Next and playlists, kept as one LibraryData in a StateFlow and
 * saved as JSON to filesDir/library.json a moment after each edit (at once with saveNow). Around it
 * sit the per-episode files: downloads under episodes/, analyses and publisher snapshots under
 * analysis/. Look-ups read the current data; edits replace it through edit, so every change is one
 * copy. The app wires the hooks (explicitHidden, onNewEpisodes, onFollowed) after loading.
 */
package app.galrator.android.model

import app.galrator.android.Actions
import app.galrator.android.FlaggedUpdate
import app.galrator.android.GalratorApp
import app.galrator.android.StringUpdate
import app.galrator.android.edit
import app.galrator.android.edit.WorkService
import app.galrator.android.feeds.FeedParser
import app.galrator.android.feeds.ParsedFeed
import app.galrator.android.feeds.ParsedItem
import app.galrator.android.SharedHelpers.Companion.keptAfterUnfollow
import app.galrator.android.play.loadPublishedFor
import app.galrator.android.writeWhole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Library(app: GalratorApp) {
    val dir: File = app.filesDir
    val episodesDir = File(dir, "episodes").apply { mkdirs() }
    val analysisDir = File(dir, "analysis").apply { mkdirs() }
    private val file = File(dir, "library.json")
    private val routesFile = File(dir, "routes.json")

    private val _state = MutableStateFlow(
        runCatching { json.decodeFromString(LibraryData.serializer(), file.readText()) }.getOrNull() ?: LibraryData()
    )
    val state: StateFlow<LibraryData> = _state
    val data: LibraryData get() = _state.value

    /** Shows hidden while their unsubscribe can still be undone. */
    val hiddenShows = MutableStateFlow<Set<String>>(emptySet())
    /** Episodes whose delete or dismissal can still be undone. */
    val awaitingUndo: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val routes = MutableStateFlow(
        runCatching { json.decodeFromString(routesSerializer, routesFile.readText()) }.getOrNull() ?: emptyMap()
    )
    /** Playlist id by show id: where the show's new episodes go. */
    val playlistRoutes: StateFlow<Map<String, String>> = routes

    /** Analyses read so far, by episode id; synchronized on itself. */
    val analysisCache = HashMap<String, Analysis>()
    val analysisWriteLock = Any()
    private val analysisWrites = HashMap<String, Job>()

    /** Feed summaries by episode id, as the last feed reads gave them. */
    internal val summaries: MutableMap<String, String?> = Collections.synchronizedMap(HashMap())

    /** Whether explicit episodes of a show are hidden, by show id. */
    var explicitHidden: (String) -> Boolean = { false }
    /** Called with a show id when its feed brought new episodes. */
    var onNewEpisodes: (String) -> Unit = {}
    /** Called with a show id once it is followed. */
    var onFollowed: (String) -> Unit = {}

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val saveLock = Any()
    private var saving: Job? = null
    @Volatile
    private var lastViews: LibraryViews? = null

    // Look-ups

    /** The podcast with this id, or with this feed URL. */
    fun podcast(id: String): Podcast? = data.podcasts.firstOrNull { it.id == id || it.feedUrl == id }

    /** The followed show with this id; null for one that is not followed. */
    fun show(id: String): Podcast? = podcast(id)?.takeIf { it.followed }

    /** The followed shows, less those hidden while an unsubscribe can be undone. */
    fun shows(): List<Podcast> = data.podcasts.filter { it.followed && it.id !in hiddenShows.value }

    fun episode(id: String): Episode? = data.episodes[id]

    /** The episodes of one show. */
    fun episodes(podcastId: String): List<Episode> = data.episodes.values.filter { it.podcastId == podcastId }

    /** The episode's analysis, read from disk the first time; null when it has none for its file. */
    fun analysis(id: String): Analysis? = analysisIfLoaded(id) ?: LibraryLoader(this, id).call() as Analysis?

    /** The analysis when it has been read already, without touching the disk. */
    fun analysisIfLoaded(id: String): Analysis? = synchronized(analysisCache) { analysisCache[id] }

    /**
     * What the publisher gives for the episode: saved from an earlier read, else read from the
     * feed's links and the audio now (and saved when it found anything).
     */
    fun shown(id: String): Published? {
        val episode = episode(id) ?: return null
        val out = File(analysisDir, "$id.published.json")
        runCatching { json.decodeFromString(Published.serializer(), out.readText()) }.getOrNull()?.let { return it }
        val published = loadPublishedFor(episode, this)
        if (published.chapters.isNotEmpty() || published.transcript.isNotEmpty()) savePublished(published, out)
        return published
    }

    /** The downloaded audio; null while not downloaded. */
    fun localFile(episode: Episode): File? = episode.localFile?.let { File(it) }

    /** The episode's show notes from its feed; empty when the feed gave none. */
    fun notes(id: String): String = summaries[id] ?: ""

    /** The derived lists for the current data, built again when the data, hidden shows, explicit setting or feed limit change. */
    internal fun views(): LibraryViews {
        val d = data
        val hidden = hiddenShows.value
        val hideExplicit = GalratorApp.settings.v.hideExplicit
        lastViews?.let { if (it.data === d && it.hidden == hidden && it.hideExplicit == hideExplicit && it.feedLimit == GalratorApp.settings.v.feedLimit) return it }
        return LibraryViews(this, d, hidden, hideExplicit).also { lastViews = it }
    }

    fun myFeed(): List<Episode> = views().myFeed

    /**
     * Orders feed episodes: "oldest" first, "lastPlayed" most recently played first, "remaining"
     * least time left first, "show" by show title then episode title; anything else newest first.
     */
    fun sortFeed(sort: String, episodes: List<Episode>): List<Episode> = when (sort) {
        "oldest" -> episodes.sortedWith(LibrarySortFeedComparator(0))
        "lastPlayed" -> episodes.sortedWith(LibrarySortFeedComparator(2))
        "remaining" -> episodes.sortedWith(LibrarySortFeedComparator(8))
        "show" -> episodes.sortedWith(ThenByComparator(0, compareBy<Episode> { LibraryEpisodeMapper(this, 0)(it) as String }))
        else -> episodes.sortedWith(LibrarySortFeedComparator(1))
    }

    /** Whether the episode stays hidden as explicit: the setting is on and its show hides explicit episodes. */
    fun hidesExplicit(episode: Episode): Boolean =
        GalratorApp.settings.v.hideExplicit && episode.explicit && explicitHidden(episode.podcastId)

    /**
     * The requested edits that can run now, longest waiting first: not done or failed, not from a
     * hidden show, not awaiting undo, not waiting out a retry or for Wi-Fi.
     */
    fun runnable(): List<Episode> {
        val now = System.currentTimeMillis()
        return views().requested
            .filter { it.id !in awaitingUndo && (it.retryAt ?: 0L) <= now && !WorkService.heldForWifi(it) }
            .sortedBy { it.requestedAt ?: 0L }
    }

    // Edits

    /** Replaces the data with what [change] makes of it, then saves soon. */
    fun edit(change: (LibraryData) -> Any?) {
        synchronized(this) {
            val old = _state.value
            val new = change(old) as LibraryData
            if (new === old) return
            _state.value = new
        }
        synchronized(saveLock) {
            saving?.cancel()
            saving = scope.launch {
                delay(1000)
                saveNow()
            }
        }
    }

    /** Writes the current data to library.json now. */
    fun saveNow() {
        synchronized(saveLock) { writeWhole(file, json.encodeToString(LibraryData.serializer(), data)) }
    }

    /** Changes one episode; an unknown id changes nothing. */
    fun updateEpisode(id: String, change: (Episode) -> Any?) = edit { d ->
        val episode = d.episodes[id]
        if (episode == null) d else d.copy(episodes = d.episodes + (id to (change(episode) as Episode)))
    }

    /** Changes one show's rules. */
    fun updateRules(id: String, change: (ShowRules) -> Any?) = edit { d ->
        d.copy(podcasts = d.podcasts.map { if (it.id == id) it.copy(rules = change(it.rules) as ShowRules) else it })
    }

    fun setMode(id: String, mode: String) = updateRules(id) { it.withMode(mode) }

    /** Marks the episode played, which also takes it out of Up Next, or unplayed. */
    fun markPlayed(id: String, played: Boolean) = edit(FlaggedUpdate(arrayListOf(id), played, 1))

    /**
     * Deletes the episode's files and dismisses it, out of Up Next and the playlists; the record
     * stays so the next feed read doesn't bring it back.
     */
    fun delete(id: String) {
        val episode = episode(id) ?: return
        dropFiles(listOf(episode))
        edit { d ->
            d.dequeue(id).copy(
                episodes = d.episodes + (id to (d.episodes[id] ?: episode).copy(dismissed = true)),
                playlists = d.playlists.map(PlaylistEpisodeFilter(1, setOf(id))),
            )
        }
    }

    /** Unfollows the show: drops the files of the episodes not kept, then the episodes themselves. */
    fun unsubscribe(id: String) {
        dropFiles(episodes(id).filter { !keptAfterUnfollow(it) })
        edit(StringUpdate(id, 9))
        hiddenShows.value = hiddenShows.value - id
    }

    fun deleteDownloads(ids: List<String>) = dropFiles(ids.mapNotNull { episode(it) })

    /**
     * Deletes the episodes' downloads and analyses. They go back to not downloaded, not requested
     * and a fresh edit state, since their edit lived in the analysis.
     */
    fun dropFiles(episodes: List<Episode>) {
        if (episodes.isEmpty()) return
        val ids = episodes.mapTo(HashSet()) { it.id }
        for (episode in episodes) {
            localFile(episode)?.delete()
            File(analysisDir, "${episode.id}.json").delete()
        }
        synchronized(analysisCache) { analysisCache.keys.removeAll(ids) }
        edit { d ->
            d.copy(episodes = d.episodes.mapValues { (id, e) ->
                if (id in ids) e.copy(localFile = null, state = EditState(), editRequested = false, editError = null) else e
            })
        }
    }

    /** Sends the show's new episodes to the playlist, or stops that when [playlistId] is null. */
    fun routeShow(showId: String, playlistId: String?) {
        synchronized(routes) {
            routes.value = if (playlistId == null) routes.value - showId else routes.value + (showId to playlistId)
        }
        scope.launch { synchronized(routesFile) { writeWhole(routesFile, json.encodeToString(routesSerializer, routes.value)) } }
    }

    /**
     * In the background, drops untouched episodes of unfollowed shows and shows left with none,
     * keeping episode [keep], and deletes the stored analyses of the episodes dropped.
     */
    fun cleanUp(keep: String?) {
        scope.launch {
            val before = data.episodes.keys
            edit(StringUpdate(keep ?: "", 8))
            for (id in before - data.episodes.keys) {
                File(analysisDir, "$id.json").delete()
                File(analysisDir, "$id.published.json").delete()
            }
        }
    }

    /**
     * Keeps [analysis] as the episode's current one and writes it shortly; a newer save of the
     * same episode before then replaces this write.
     */
    fun saveAnalysis(analysis: Analysis) {
        val id = analysis.episodeId
        synchronized(analysisCache) { analysisCache[id] = analysis }
        synchronized(analysisWrites) {
            analysisWrites[id]?.cancel()
            analysisWrites[id] = scope.launch { saveAnalysis(true, analysis) }
        }
    }

    /**
     * Follows the feed at [url], read now unless [parsed] holds it already, and adds its episodes.
     * With [start] the newest one is started on, as for a show followed by hand.
     */
    suspend fun subscribe(url: String, start: Boolean, parsed: ParsedFeed?): Podcast {
        val feed = parsed ?: withContext(Dispatchers.IO) { FeedParser.fetch(url) }
        val known = podcast(url)
        val show = (known ?: Podcast(UUID.nameUUIDFromBytes(url.toByteArray()).toString(), url, "",
            rules = ShowRules(mode = GalratorApp.settings.v.newShowMode)))
            .copy(title = feed.title.ifBlank { url }, artworkUrl = feed.artworkUrl ?: known?.artworkUrl,
                followed = true, lastRefresh = System.currentTimeMillis(), listedExplicit = feed.explicit == true)
        edit { d -> d.copy(podcasts = d.podcasts.filter { it.id != show.id } + show) }
        hiddenShows.value = hiddenShows.value - show.id
        merge(show, feed, 0L)
        if (start) onFollowed(show.id)
        return show
    }

    /** Reads one followed show's feed again; new episodes go through onNewEpisodes. */
    suspend fun refresh(id: String): Checked {
        val show = show(id) ?: return Checked(0, 0, 0)
        val feed = runCatching { withContext(Dispatchers.IO) { FeedParser.fetch(show.feedUrl) } }
            .onFailure { Problems.note("Refresh ${show.title}", it) }.getOrNull() ?: return Checked(0, 1, 1)
        edit { d -> d.copy(podcasts = d.podcasts.map { if (it.id == id) it.copy(lastRefresh = System.currentTimeMillis()) else it }) }
        // Items up to a month older than the last read still count as new: feeds post late.
        val new = merge(show, feed, show.lastRefresh - 30 * 86_400_000L)
        if (new > 0) onNewEpisodes(id)
        return Checked(new, 1, 0)
    }

    /** Reads every followed show's feed again. */
    suspend fun refreshAll(): Checked = shows().map { refresh(it.id) }
        .fold(Checked(0, 0, 0)) { a, b -> Checked(a.new + b.new, a.shows + b.shows, a.failed + b.failed) }

    /** Adds one item of [feed] without following the show, and returns its episode. */
    fun addOne(feedUrl: String, feed: ParsedFeed, item: ParsedItem): Episode {
        val audioUrl = item.audioUrl ?: throw IOException("That episode has no audio.")
        val show = podcast(feedUrl) ?: Podcast(UUID.nameUUIDFromBytes(feedUrl.toByteArray()).toString(), feedUrl,
            feed.title.ifBlank { feedUrl }, feed.artworkUrl, followed = false, listedExplicit = feed.explicit == true,
            rules = ShowRules(mode = GalratorApp.settings.v.newShowMode))
        val guid = item.guid.ifBlank { audioUrl }
        val id = Episode.makeId(show.id, guid)
        summaries[id] = item.summary
        edit { d ->
            d.copy(podcasts = if (d.podcasts.any { it.id == show.id }) d.podcasts else d.podcasts + show,
                episodes = if (id in d.episodes) d.episodes else d.episodes + (id to Episode(id = id, podcastId = show.id,
                    guid = guid, title = item.title.ifBlank { "Untitled" }, pubDate = item.pubDate ?: System.currentTimeMillis(),
                    audioUrl = audioUrl, duration = item.duration, artworkUrl = item.artworkUrl, chaptersUrl = item.chaptersUrl,
                    transcripts = item.transcripts.toList(), explicit = feed.explicitOf(item))))
        }
        return episode(id)!!
    }

    /** Merges [feed] into [show]; new episodes also go to the playlist the show is routed to. */
    private fun merge(show: Podcast, feed: ParsedFeed, cutoff: Long): Int {
        val before = data.episodes.keys
        edit(LibraryFeedUpdate(feed, show, summaries, cutoff))
        val added = data.episodes.keys - before
        playlistRoutes.value[show.id]?.let { playlist -> if (added.isNotEmpty()) edit { it.updatePlaylist(playlist) { ids -> ids + added } } }
        return added.size
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true }
        private val routesSerializer = MapSerializer(String.serializer(), String.serializer())

        /** Queues the edits of a show's new episodes that the show's rules ask for. */
        fun onNewEpisodes(app: GalratorApp, lib: Library, id: String) {
            app.edit(lib.episodes(id).filter { !it.played && !it.editRequested && it.state == EditState() })
        }

        /** Starts on the newest episode of a show just followed. */
        fun onFollowed(app: GalratorApp, id: String) {
            val lib = app.lib
            lib.episodes(id).filterNot { lib.hidesExplicit(it) }.maxByOrNull { it.pubDate }
                ?.let { Actions.requestEdit(it, true) }
        }
    }

    /** What a feed check found: new episodes, shows checked, and shows that failed. */
    data class Checked(val new: Int, val shows: Int, val failed: Int)
}
