/*
 * Sets up the process on launch: it installs crash handlers, restores recent log lines and decides
 * whether a library move is under way. Only when no move is involved does it call start, which
 * fills the companion's lateinit services. start loads the library on a side thread, joins it
 * before wiring callbacks, and then keeps the unmetered-network flag and queued work in step with
 * connectivity and settings flows.
 */
package app.galrator.android

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.work.Configuration
import app.galrator.android.edit.ChatGPT
import app.galrator.android.edit.WorkService
import app.galrator.android.feeds.Connection
import app.galrator.android.model.Library
import app.galrator.android.model.Problems
import app.galrator.android.model.Sealed
import app.galrator.android.model.Settings
import app.galrator.android.model.SnipStore
import app.galrator.android.play.PlayerHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The running app, for code outside GalratorApp (its holders: app.lib, app.settings, app.player). */
val app: GalratorApp get() = GalratorApp.app

/** Holds the process-wide singletons, created once in [start]. */
class GalratorApp : Application(), Configuration.Provider {
  companion object {
    lateinit var app: GalratorApp
    lateinit var lib: Library
    lateinit var settings: Settings
    lateinit var snips: SnipStore
    lateinit var player: PlayerHub

    /** The UI is in the foreground right now. */
    val foreground = MutableStateFlow(false)

    /** An Activity is resumed right now. */
    val resumed = MutableStateFlow(false)

    /** The file the on-device transcription is working through, null while none runs. */
    @Volatile var currentFileName: String? = null
  }

  // The holders are read through the instance too (GalratorApp.app.lib).
  var lib: Library get() = Companion.lib; set(value) { Companion.lib = value }
  var settings: Settings get() = Companion.settings; set(value) { Companion.settings = value }
  var player: PlayerHub get() = Companion.player; set(value) { Companion.player = value }

  // WorkManager starts on first use with this configuration (the feed refresh and edit workers).
  override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

  /**
   * This is the earliest hook, before onCreate, so a crash during startup already reaches the
   * handler, which wraps whatever default handler was installed before.
   */
  override fun attachBaseContext(base: Context) {
    super.attachBaseContext(base)
    val first = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler(Problems.handler(first, 0))
  }

  override fun onCreate() {
    super.onCreate()
    Startup.mark("app")
    app = this
    Problems.file = java.io.File(filesDir, "problems.log")
    // Reload the last lines an earlier run left in the log.
    Problems.file.let { f ->
      synchronized(Problems.lines) {
        // A missing or unreadable file, as on a first run, is ignored, and only the final 80 lines
        // are kept.
        runCatching { f.readLines() }.getOrNull()?.let { Problems.lines += it.takeLast(80) }
      }
    }
    // This wraps the handler from attachBaseContext, so the two form a chain. It runs after
    // Problems.file is set.
    Thread.setDefaultUncaughtExceptionHandler(Problems.handler(Thread.getDefaultUncaughtExceptionHandler(), 1))

    // Decide whether this install takes over the library of the other package.
    val dir = filesDir
    // The first matching branch wins. For example, a moved-out marker yields MOVED_OUT even in the
    // main package, before the package-name check is reached.
    Move.state =
        when {
          java.io.File(dir, "moved-out").exists() -> Move.State.MOVED_OUT
          // The main package never moves a library in; only the other id asks for it.
          packageName == "app.galrator.android" -> Move.State.NONE
          // Already set up here, or the user declined the move.
          java.io.File(dir, "library.json").exists() ||
              java.io.File(dir, "move-skipped").exists() -> Move.State.NONE
          checkSelfPermission("app.galrator.permission.MOVE") != PackageManager.PERMISSION_GRANTED -> Move.State.NONE
          // Move in only if the other install offers its provider.
          runCatching { packageManager.resolveContentProvider("app.galrator.android.move", 0) }
              .getOrNull() != null -> Move.State.MOVING_IN
          else -> Move.State.NONE
        }
    // Start normally only when no move is involved.
    if (Move.state == Move.State.NONE) start()
  }

  /** Loads the library and wires up the process-wide services. */
  fun start() {
    // Load the library on its own thread while the rest starts up.
    val load = Thread { lib = Library(this); Startup.mark("library") }.apply { name = "Library" }
    // lib is assigned on this thread, so nothing below may read it until the join.
    load.start()
    settings = Settings(this)
    // Keeps secrets out of the problem log.
    Problems.secrets = { text -> Sealed.redact(text) }
    snips = SnipStore(filesDir)
    player = PlayerHub(this)
    Startup.mark("player")
    // This waits for the library. The callbacks below dereference lib.
    load.join()
    // Load the saved ChatGPT session; rewrite the file when it is still in an older format.
    val raw = runCatching { ChatGPT.file.readText() }.getOrNull()
    // A missing file or a failed decode leaves the session null.
    ChatGPT.session.value = runCatching { Library.json.decodeFromString<ChatGPT.Session>(Sealed.open(raw)) }.getOrNull()
    // The file is rewritten only when a session was decoded and migrate returns new content. A
    // failed write is ignored.
    if (ChatGPT.session.value != null) Sealed.migrate(raw)?.let { sealed -> ChatGPT.file.runCatching { writeText(sealed) } }
    // Create the notification channels before anything can download in the background.
    WorkService.channels(this)
    // A show that cannot be found counts as hidden.
    lib.explicitHidden = { id -> lib.show(id)?.explicitHidden ?: true }
    // Each call gets a fresh scope that is not tied to any lifecycle.
    lib.onNewEpisodes = { id -> CoroutineScope(Dispatchers.Default).launch { Library.onNewEpisodes(this@GalratorApp, lib, id) } }
    lib.onFollowed = { id -> Library.onFollowed(app, id) }
    scheduleRefresh(this)
    // Clean up the library in the background.
    lib.cleanUp(null)
    // Look for scripture in every show that has it turned on.
    CoroutineScope(Dispatchers.Default).launch {
      // This runs on the Default dispatcher, so the scan stays off the main thread.
      lib.shows().filter { s -> s.rules.scripture }.forEach { s -> Actions.findScripture(s.id) }
    }
    // Track whether the current network is unmetered, and kick queued work when it changes.
    val onChange = { WorkService.kick(this) }
    val cm = getSystemService(ConnectivityManager::class.java)
    cm?.let {
      // With no active network the capabilities are null, so wifi starts false.
      val c = it.getNetworkCapabilities(it.activeNetwork)
      Connection.wifi = c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
          c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
      // If registration fails, wifi keeps this initial snapshot.
      runCatching {
        it.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
              override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                Connection.wifi = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                onChange()
              }

              override fun onLost(network: Network) {
                // Losing the network clears the flag but does not kick work.
                Connection.wifi = false
              }
            })
      }
    }
    // Kick any work that is already queued.
    WorkService.kick(this)
    Startup.mark("app ready")
    MainScope().launch {
      // Once at launch, then again whenever AI or transcription readiness changes.
      WorkService.editPlain()
      // Editing needs both a transcript and an AI model, so re-check it when either changes.
      settings.values.combine(ChatGPT.session) { s, _ -> Pair(WorkService.aiReady(), s.transcriptionReady) }
          .distinctUntilChanged().drop(1).collect { WorkService.editPlain(); WorkService.kick(this@GalratorApp) }
    }
    MainScope().launch {
      // Kick queued work whenever this setting changes.
      settings.values.map { s -> s.wifiOnly }
        .distinctUntilChanged().drop(1).collect { WorkService.kick(this@GalratorApp) }
    }
  }
}
