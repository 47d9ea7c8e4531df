/*
 * Holds the app's runtime preferences as one immutable Values snapshot, backed by a private
 * SharedPreferences file and published through a StateFlow. Construction runs load, which migrates
 * stored secrets, fills in missing keys with install-dependent defaults, then reads and normalizes
 * every field. Changes go through update, which computes a new snapshot from the current one,
 * writes all fields back, and only then publishes it. Tab visibility is split across two sources:
 * hiddenTabs for most tabs and the snipsTab flag for index 4.
 */
package app.galrator.android.model

import android.content.SharedPreferences
import app.galrator.android.GalratorApp
import kotlinx.coroutines.flow.MutableStateFlow

/** Preferences the app changes at runtime, persisted to SharedPreferences. */
class Settings(app: GalratorApp) {
    /**
     * Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
     */
    val p = app.getSharedPreferences("settings", 0)

    data class Values(
        val chatModel: String,
        val globalInstructions: String,
        val skipBack: Int,
        val skipForward: Int,
        val speed: Float,
        val smartSpeed: Boolean,
        val autoSkip: Boolean,
        val notify: Boolean,
        val refreshHours: Int,
        val timeSaved: Double,
        val wordsMuted: Int,
        val turbo: Boolean,
        val transcriber: String,
        val groqKey: String,
        val editor: String,
        val geminiKey: String,
        val geminiModel: String,
        val feedLimit: Int,
        val showEpisodeTime: Boolean,
        val feedSort: String,
        val continuousPlayback: Boolean,
        val groupFeed: Boolean,
        val snipsTab: Boolean,
        val cleanListening: Boolean,
        val muteGodsName: Boolean,
        val skipSexual: Boolean,
        val contentNotice: Boolean,
        val noticeAutoplay: Boolean,
        val notionKey: String,
        val notionDatabase: String,
        val notionDatabaseName: String,
        val readwiseKey: String,
        val obsidianFolder: String,
        val obsidianFolderName: String,
        val snipAutoSend: Boolean,
        val tabOrder: List<Int>,
        val hiddenTabs: Set<Int>,
        val newShowMode: String,
        val wifiOnly: Boolean,
        val feedLook: String,
        val showsLook: String,
        val hideExplicit: Boolean,
    ) {
        // Device transcription needs no key; any other transcriber needs a non-blank Groq key. For
        // example, transcriber "groq" with a blank groqKey gives false.
        val transcriptionReady: Boolean
            get() = transcriber == "device" || groqKey.isNotBlank()
        // Index 4 (Snips) ignores hiddenTabs and follows snipsTab, which matches load dropping 4
        // from hiddenTabs.
        fun tabOn(i: Int): Boolean = if (i == 4) snipsTab else i !in hiddenTabs
    }

    /**
     * Seeded synchronously by load at construction, so the first snapshot already includes
     * migrated secrets and fresh-install defaults.
     */
    private val _values = MutableStateFlow(load())
    val values = _values

    /**
     * A point-in-time snapshot; callers that need to react to later changes should collect values
     * instead.
     */
    val v: Values get() = _values.value

    /** Atomic read-copy-update. `update{ it.copy(x = y) }`. apply() hits disk off-main. */
    @Synchronized
    fun update(block: (Values) -> Values) {
        // Secret prefs are stored sealed; only a changed secret is re-sealed and written.
        fun secret(ed: SharedPreferences.Editor, key: String, old: String, new: String) {
            if (new != old) ed.putString(key, Sealed.seal(new))
        }

        // Reading old and computing new inside the synchronized method keeps concurrent update
        // calls from overwriting each other's changes.
        val old = v
        val new = block(old)
        // Every non-secret field is rewritten on each update, whether or not it changed, so the
        // stored file always mirrors the whole snapshot.
        val ed = p.edit()
            .putString("chatModel", new.chatModel)
            .putString("globalInstructions", new.globalInstructions)
            .putInt("skipBack", new.skipBack)
            .putInt("skipForward", new.skipForward)
            .putFloat("speed", new.speed)
            .putBoolean("smartSpeed", new.smartSpeed)
            .putBoolean("autoSkip", new.autoSkip)
            .putBoolean("notify", new.notify)
            .putInt("refreshHours", new.refreshHours)
            .putFloat("timeSaved", new.timeSaved.toFloat())
            .putInt("wordsMuted", new.wordsMuted)
            .putBoolean("turbo", new.turbo)
            .putString("transcriber", new.transcriber)
            .putString("editor", new.editor)
            .putString("geminiModel", new.geminiModel)
            .putInt("feedLimit", new.feedLimit)
            .putBoolean("showEpisodeTime", new.showEpisodeTime)
            .putString("feedSort", new.feedSort)
            .putBoolean("continuousPlayback", new.continuousPlayback)
            .putBoolean("groupFeed", new.groupFeed)
            .putBoolean("snipsTab", new.snipsTab)
            .putBoolean("cleanListening", new.cleanListening)
            .putBoolean("muteGodsName", new.muteGodsName)
            .putBoolean("skipSexual", new.skipSexual)
            .putBoolean("contentNotice", new.contentNotice)
            .putBoolean("noticeAutoplay", new.noticeAutoplay)
            .putString("notionDatabase", new.notionDatabase)
            .putString("notionDatabaseName", new.notionDatabaseName)
            .putString("obsidianFolder", new.obsidianFolder)
            .putString("obsidianFolderName", new.obsidianFolderName)
            .putBoolean("snipAutoSend", new.snipAutoSend)
            .putString("tabOrder", validTabOrder(new.tabOrder).joinToString(","))
            .putString("hiddenTabs", new.hiddenTabs.sorted().joinToString(","))
            .putString("newShowMode", new.newShowMode)
            .putBoolean("wifiOnly", new.wifiOnly)
            .putString("feedLook", new.feedLook)
            .putString("showsLook", new.showsLook)
            .putBoolean("hideExplicit", new.hideExplicit)
        // Secrets are compared against the previous snapshot's plaintext, so an unchanged key is
        // never re-sealed.
        secret(ed, "groqKey", old.groqKey, new.groqKey)
        secret(ed, "geminiKey", old.geminiKey, new.geminiKey)
        secret(ed, "notionKey", old.notionKey, new.notionKey)
        secret(ed, "readwiseKey", old.readwiseKey, new.readwiseKey)
        // apply updates the in-memory preferences immediately and flushes to disk in the
        // background, so it cannot report a write failure here.
        ed.apply()
        // Collectors see the new snapshot only after the editor has been applied.
        _values.value = new
    }

    private fun load(): Values {
        // Must be computed before any defaults are written, because it decides between the
        // fresh-install and upgrade values below.
        val fresh = p.all.isEmpty()
        val ed = p.edit()
        var dirty = false
        for (k in SECRET_KEYS) {
            // Any stored secret for which Sealed.migrate returns a non-null value is rewritten
            // with that value before the fields are read.
            Sealed.migrate(p.getString(k, null))?.let { ed.putString(k, it); dirty = true }
        }
        // A missing hiddenTabs key means either a fresh install or older data: a fresh install
        // hides Downloads ("2"), while older data hides nothing ("").
        if (!p.contains("hiddenTabs")) {
            ed.putString("hiddenTabs", if (fresh) NEW_INSTALL_HIDDEN.joinToString(",") else ""); dirty = true
        }
        // snipsTab defaults to false on a fresh install and true on older data.
        if (!p.contains("snipsTab")) { ed.putBoolean("snipsTab", !fresh); dirty = true }
        // Fresh-install defaults
        if (fresh) { ed.putBoolean("continuousPlayback", false); dirty = true }
        if (fresh) { ed.putBoolean("wifiOnly", true); dirty = true }
        if (fresh) { ed.putBoolean("hideExplicit", true); dirty = true }
        if (fresh) { ed.putString("editor", "gemini"); dirty = true }
        // With apply, the in-memory map already holds these writes, so the reads below see them
        // without waiting for disk.
        if (dirty) ed.apply()
        // Each default here applies only when its key is still absent after the writes above.
        return Values(
            chatModel = p.getString("chatModel", "") ?: "",
            globalInstructions = p.getString("globalInstructions", "") ?: "",
            skipBack = p.getInt("skipBack", 15),
            skipForward = p.getInt("skipForward", 30),
            speed = p.getFloat("speed", 1f),
            smartSpeed = p.getBoolean("smartSpeed", true),
            autoSkip = p.getBoolean("autoSkip", true),
            notify = p.getBoolean("notify", true),
            refreshHours = p.getInt("refreshHours", 2),
            timeSaved = p.getFloat("timeSaved", 0f).toDouble(),
            wordsMuted = p.getInt("wordsMuted", 0),
            turbo = p.getBoolean("turbo", true),
            transcriber = p.getString("transcriber", "groq") ?: "groq",
            groqKey = Sealed.open(p.getString("groqKey", "")),
            editor = p.getString("editor", "chatgpt") ?: "chatgpt",
            geminiKey = Sealed.open(p.getString("geminiKey", "")),
            geminiModel = p.getString("geminiModel", "") ?: "",
            feedLimit = p.getInt("feedLimit", 3),
            showEpisodeTime = p.getBoolean("showEpisodeTime", true),
            feedSort = p.getString("feedSort", "newest") ?: "newest",
            continuousPlayback = p.getBoolean("continuousPlayback", true),
            groupFeed = p.getBoolean("groupFeed", p.getBoolean("welcomed", false)),
            snipsTab = p.getBoolean("snipsTab", true),
            cleanListening = p.getBoolean("cleanListening", false),
            muteGodsName = p.getBoolean("muteGodsName", true),
            skipSexual = p.getBoolean("skipSexual", true),
            contentNotice = p.getBoolean("contentNotice", true),
            noticeAutoplay = p.getBoolean("noticeAutoplay", true),
            notionKey = Sealed.open(p.getString("notionKey", "")),
            notionDatabase = p.getString("notionDatabase", "") ?: "",
            notionDatabaseName = p.getString("notionDatabaseName", "") ?: "",
            readwiseKey = Sealed.open(p.getString("readwiseKey", "")),
            obsidianFolder = p.getString("obsidianFolder", "") ?: "",
            obsidianFolderName = p.getString("obsidianFolderName", "") ?: "",
            snipAutoSend = p.getBoolean("snipAutoSend", true),
            tabOrder = validTabOrder(
                (p.getString("tabOrder", "0,1,2,3,4") ?: "").split(",").mapNotNull { it.toIntOrNull() },
            ),
            hiddenTabs = (p.getString("hiddenTabs", "") ?: "").split(",")
                .mapNotNull { it.toIntOrNull() }
                .filter { it in TAB_NAMES.indices && it != 4 } // Snips visibility is the snipsTab flag
                .toSet(),
            newShowMode = p.getString("newShowMode", "edit")
                ?.takeIf { it in setOf("edit", "chapters", "transcript", "asIs") } ?: "edit",
            wifiOnly = p.getBoolean("wifiOnly", false),
            feedLook = when (p.getString("feedLook", "list")) {
                "art", "art2", "art3" -> "art"; else -> "list"
            },
            showsLook = if (p.getString("showsLook", "art") == "list") "list" else "art",
            hideExplicit = p.getBoolean("hideExplicit", false),
        )
    }

    companion object {
        /**
         * The load migration loop walks this list, but update names each secret separately, so
         * adding a secret means changing both places.
         */
        val SECRET_KEYS = listOf("groqKey", "geminiKey", "notionKey", "readwiseKey")
        /** Tab names by index: 0 My Feed · 1 Shows · 2 Downloads · 3 Playlists · 4 Snips · 5 New. */
        val TAB_NAMES = listOf("My Feed", "Shows", "Downloads", "Playlists", "Snips", "New")
        /**
         * Used only when hiddenTabs is missing on a fresh install.
         */
        val NEW_INSTALL_HIDDEN = setOf(2) // Downloads tab

        /** Each tab once, in the given order, then any tab the order left out. */
        fun validTabOrder(order: List<Int>): List<Int> =
            (order.filter { it in TAB_NAMES.indices } + TAB_NAMES.indices).distinct()

        /** Stores the look ("art" or "list") of My Feed and New, and of Shows. */
        fun setFeedLook(look: String) = GalratorApp.settings.update { it.copy(feedLook = look) }
        fun setShowsLook(look: String) = GalratorApp.settings.update { it.copy(showsLook = look) }
    }
}
