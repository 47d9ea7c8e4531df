/*
 * The edit pipeline's driver. EditRunner.runQueue drains the queue one episode at a time (its body
 * is RunQueueLambda), and runEpisodeJob takes one episode through the steps its show's mode asks
 * for: download (EpisodeDownloader), transcript (Groq: sliceAudio or prepareAudio, then
 * transcribeChunk; on device: AudioPass through SilenceScan), AI edit (AIEditor or Gemini), the
 * cut post-passes, and the saved Analysis. Each step reports an EditState through
 * EditRunner.setState; progress turns a step's fraction into one, with a time estimate. Failures
 * are retried later (retryAt) or marked failed; a stop by the listener clears the request.
 */
package app.galrator.android.edit

import android.content.Context
import android.os.SystemClock
import app.galrator.android.Feeds
import app.galrator.android.GalratorApp
import app.galrator.android.applyDuration
import app.galrator.android.applyTo
import app.galrator.android.feeds.Html
import app.galrator.android.feeds.StoppedException
import app.galrator.android.model.Scripture
import app.galrator.android.model.Analysis
import app.galrator.android.model.Chapter
import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import app.galrator.android.model.Line
import app.galrator.android.model.Problems
import app.galrator.android.model.TimedWord
import app.galrator.android.ui.PairAction
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** The edit queue's state and its drain loop. */
object EditRunner {
    /** The episode being worked on, null between episodes. */
    val current = MutableStateFlow<String?>(null)

    /** The running episode's job, so a stop can cancel it. */
    @Volatile
    var currentJob: Job? = null

    /** Episodes the listener stopped while they ran; the job checks it between reads. */
    val stopped: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // One drain at a time, whether the service or the worker runs it.
    private val draining = Mutex()

    /**
     * Edits the queued episodes one by one until none is left. The worker ([inService] false)
     * leaves the queue to the service while the service runs.
     */
    suspend fun runQueue(context: Context, inService: Boolean, status: (StatusEvent) -> Unit) {
        if (!inService && WorkService.instance != null) return
        draining.withLock { coroutineScope(RunQueueLambda(context, status)) }
    }

    /** Stores [state] on the episode and passes it on to [setState]. */
    fun setState(id: String, state: EditState, setState: (EditState) -> Unit) {
        GalratorApp.lib.updateEpisode(id) { state.applyTo(it) }
        setState(state)
    }
}

/** The analysis format's scripture pass; Actions.findScripture re-edits older ones. */
internal const val SCRIPTURE_VERSION = 3

/** Minutes to wait before the first, second and third retry of a failed episode. */
private val RETRY_MINUTES = longArrayOf(2, 10, 30)

/** Failed tries per episode in this process, for the retry delays. */
private val tries = ConcurrentHashMap<String, Int>()

/**
 * Reports [fraction] of [step] as a running state, at most once a second. The estimate of the
 * time left comes from how long this step has taken so far; [stepName] and [stepStart] follow
 * the step, [lastUpdate] the last report.
 */
internal fun progress(
    stepName: Ref.ObjectRef<String>,
    stepStart: Ref.LongRef,
    lastUpdate: Ref.LongRef,
    id: String,
    setState: (EditState) -> Unit,
    step: String,
    fraction: Double,
) {
    val now = SystemClock.elapsedRealtime()
    if (stepName.element != step) {
        stepName.element = step
        stepStart.element = now
        lastUpdate.element = 0L
    }
    if (now - lastUpdate.element < 1000) return
    lastUpdate.element = now
    val elapsed = (now - stepStart.element) / 1000.0
    // Too early in a step the estimate swings wildly, so none is given.
    val eta = if (fraction > 0.02 && elapsed >= 5.0) elapsed * (1 - fraction) / fraction else 0.0
    EditRunner.setState(id, EditState("running", step, fraction, eta = eta), setState)
}

/** Runs one of the compiled step bodies (EpisodeDownloader, SilenceScan, ...) in [context]. */
@Suppress("UNCHECKED_CAST")
private suspend fun <T> step(context: CoroutineContext, body: Function2<CoroutineScope, Continuation<Unit>, Any?>): T =
    withContext(context, body as suspend CoroutineScope.() -> Any?) as T

/** Starts a step body on the main thread without waiting for it (player switches). */
@Suppress("UNCHECKED_CAST")
private fun onMain(body: Function2<CoroutineScope, Continuation<Unit>, Any?>) {
    CoroutineScope(Dispatchers.Main).launch(block = body as suspend CoroutineScope.() -> Unit)
}

/** The file name a download of [episode] is saved under: its id made file-safe, with the audio's extension. */
private fun fileNameFor(episode: Episode): String {
    val ext = episode.audioUrl.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
        .lowercase().takeIf { it.length in 2..4 && it.all(Char::isLetterOrDigit) } ?: "mp3"
    return episode.id.replace(Regex("[^A-Za-z0-9_-]"), "_") + "." + ext
}

/**
 * Edits one episode as its show's mode asks (see [WorkService.modeNow]): "asIs" only downloads,
 * "transcript" also transcribes, "chapters" and "edit" then ask the AI editor, for chapters only
 * or for cuts too. A transcript already saved for the same file is reused. [status] hears every
 * state the episode goes through.
 */
suspend fun runEpisodeJob(context: Context, episode: Episode, status: (StatusEvent) -> Unit) {
    val lib = GalratorApp.lib
    val id = episode.id
    val setState: (EditState) -> Unit = { status(StatusEvent(id, it)) }
    // The compiled steps take their state callback untyped.
    val report: (Any?) -> Unit = { setState(it as EditState) }
    // Stopped when this job is cancelled or the listener stops this episode.
    val job = coroutineContext.job
    val stop = PairAction(1, job, id)
    val isStopped = { stop() == true }
    val stepName = Ref.ObjectRef<String>()
    val stepStart = Ref.LongRef()
    val lastUpdate = Ref.LongRef()
    val current = Ref.ObjectRef<Episode>()
    current.element = episode
    try {
        val mode = WorkService.modeNow(episode)
        val rules = lib.podcast(episode.podcastId)?.rules
        // Download, unless the file is already here.
        var file = lib.localFile(episode)?.takeIf { it.exists() }
        if (file == null) {
            EditRunner.setState(id, EditState("running", "Downloading", 0.0), setState)
            val name = fileNameFor(episode)
            step<Any?>(Dispatchers.IO, EpisodeDownloader(current, lib, name, isStopped, stepName, stepStart, lastUpdate, id, report, null))
            lib.updateEpisode(id) { it.copy(localFile = File(lib.episodesDir, name).path) }
            current.element = lib.episode(id) ?: episode
            file = lib.localFile(current.element) ?: throw IOException("Couldn't save the download.")
            // A listener streaming this episode moves over to the file.
            onMain(ResumeFromFile(id, null))
        }
        val analysis = if (mode == "asIs") null else {
            val saved = lib.analysis(id)?.takeIf { it.transcript.isNotEmpty() }
            val base = saved ?: transcribeFile(context, file, id, isStopped, stepName, stepStart, lastUpdate, setState, report)
                .let { (duration, transcript, words) ->
                    Analysis(
                        episodeId = id,
                        fileName = current.element.localFile,
                        duration = duration,
                        transcript = transcript,
                        wordTimings = words,
                    )
                }
            // The AI pass needs something to read.
            val edited = if ((mode == "edit" || mode == "chapters") && base.transcript.isNotEmpty()) {
                aiEdit(current, base, mode, file, id, setState)
            } else base
            if (isStopped()) throw StoppedException()
            lib.saveAnalysis(edited)
            Speakers.findLater(id)
            edited
        }
        tries.remove(id)
        EditRunner.setState(id, EditState("done"), setState)
        lib.updateEpisode(id) { e ->
            val edited = e.copy(retryAt = null, editError = null)
            if (analysis == null) edited
            else analysis.applyDuration(edited).let { if (rules == null) it else Feeds.withAnalysisStats(it, analysis, rules) }
        }
        if (analysis != null) onMain(SkipsRefresher(id, null))
        notifyReady(context, current.element)
    } catch (e: Exception) {
        when {
            id in EditRunner.stopped -> stopped(id, setState)
            // Any other cancel (the service or worker going away, a restart) leaves the episode
            // queued for the next run.
            e is StoppedException || e is CancellationException || !job.isActive ->
                EditRunner.setState(id, EditState("queued"), setState)
            else -> failed(id, e, setState)
        }
        if (e is CancellationException) throw e
    } finally {
        EditRunner.stopped.remove(id)
    }
}

/**
 * The transcript of [file] as (duration, lines, word timings): on the device when the settings
 * say so, else through Groq. The Groq route uploads the MP3 in pieces as it is, or decodes other
 * audio into 16 kHz chunks first.
 */
private suspend fun transcribeFile(
    context: Context,
    file: File,
    id: String,
    isStopped: () -> Boolean,
    stepName: Ref.ObjectRef<String>,
    stepStart: Ref.LongRef,
    lastUpdate: Ref.LongRef,
    setState: (EditState) -> Unit,
    report: (Any?) -> Unit,
): Triple<Double, List<Line>, List<TimedWord>> {
    val settings = GalratorApp.settings
    if (settings.v.transcriber == "device") {
        GalratorApp.currentFileName = file.name
        try {
            EditRunner.setState(id, EditState("running", "Loading the speech model", -1.0), setState)
            // Turbo takes the faster, narrower decoder profile.
            val model = AudioPass.loadModel(context, settings.v.turbo)
            val result = step<AudioPass.Result>(
                Dispatchers.Default,
                SilenceScan(file, model, isStopped, stepName, stepStart, lastUpdate, id, report, null),
            )
            return Triple(result.duration, result.lines, emptyList())
        } finally {
            GalratorApp.currentFileName = null
        }
    }
    val dir = File(context.cacheDir, "chunks")
    try {
        EditRunner.setState(id, EditState("running", "Preparing audio", -1.0), setState)
        val (chunks, duration) = withContext(Dispatchers.IO) { sliceAudio(file, dir) }?.let { it.chunks to it.seconds }
            ?: prepareAudio(file, dir, isStopped, stepName, stepStart, lastUpdate, id, setState).let { it.chunks to it.duration }
        EditRunner.setState(id, EditState("running", "Transcribing with Groq", 0.0), setState)
        // At most three uploads at a time.
        val gate = Semaphore(3)
        val done = Ref.IntRef()
        val heard = coroutineScope {
            chunks.map { chunk ->
                async(Dispatchers.IO) {
                    transcribeChunk(gate, settings, chunk, null, isStopped, id, done, chunks, setState, this@coroutineScope)
                }
            }.awaitAll()
        }
        val lines = heard.flatMap { it.lines }.sortedBy { it.start }
        val words = heard.flatMap { it.wordTimings.orEmpty() }.sortedBy { it.start }
        return Triple(duration, lines, words)
    } finally {
        dir.deleteRecursively()
    }
}

/**
 * Asks the editor the settings name (Gemini or ChatGPT) for [base]'s chapters, cuts, summary,
 * scripture and sexual-content flags, and returns [base] with them. Cuts are stretched over
 * sponsor lines and then moved into the gaps between lines.
 */
private suspend fun aiEdit(
    current: Ref.ObjectRef<Episode>,
    base: Analysis,
    mode: String,
    file: File,
    id: String,
    setState: (EditState) -> Unit,
): Analysis {
    val lib = GalratorApp.lib
    val episode = current.element
    val s = GalratorApp.settings.v
    val rules = lib.podcast(episode.podcastId)?.rules
    // The show's own chapters: from the feed's chapters link, else from the file's tags.
    val showChapters = runCatching {
        if (episode.chaptersUrl != null) step<List<Chapter>>(Dispatchers.IO, ChaptersFetcher(current, null))
        else step<List<Chapter>>(Dispatchers.IO, ReadFile(file, null))
    }.getOrNull().orEmpty()
    val request = EditRequest(
        podcastTitle = lib.podcast(episode.podcastId)?.title ?: "",
        episodeTitle = episode.title,
        duration = base.duration,
        showNotes = Html.plain(lib.notes(id)),
        instructions = listOfNotNull(s.globalInstructions, rules?.customInstructions)
            .filter { it.isNotBlank() }.joinToString("\n\n"),
        showChapters = showChapters,
        wantCuts = mode == "edit",
        wantChapters = showChapters.isEmpty(),
        findScripture = rules?.scripture == true,
        transcript = base.transcript,
    )
    val result = if (s.editor == "gemini") {
        EditRunner.setState(id, EditState("running", "Editing with Gemini", -1.0), setState)
        Gemini.edit(request, s.geminiKey).first
    } else {
        EditRunner.setState(id, EditState("running", "Editing with ChatGPT", -1.0), setState)
        if (ChatGPT.models.value.isEmpty()) ChatGPT.loadModels()
        val model = s.chatModel.ifBlank { ChatGPT.models.value.firstOrNull()?.slug }
            ?: throw IOException("No ChatGPT model is available. Check the sign-in in Settings.")
        AIEditor.edit(request, model)
    }
    val segments = CutEdges.align(AIEditor.extendOverSponsorLines(result.segments, base.transcript), base.transcript)
    return base.copy(
        segments = segments,
        chapters = result.chapters,
        summary = result.summary,
        scripture = Scripture(result.scripture),
        scriptureVersion = if (request.findScripture) SCRIPTURE_VERSION else base.scriptureVersion,
        sexual = result.sexual,
        contentChecked = true,
    )
}

/** The listener stopped the edit: the episode goes back to idle and is no longer requested. */
private fun stopped(id: String, setState: (EditState) -> Unit) {
    tries.remove(id)
    EditRunner.setState(id, EditState(), setState)
    GalratorApp.lib.updateEpisode(id) { it.copy(editRequested = false) }
}

/**
 * A failed edit. Gemini's daily limit waits for its reset; other I/O failures are tried again
 * after 2, 10 and 30 minutes; anything else, or a fourth I/O failure, marks the episode failed.
 */
private fun failed(id: String, error: Exception, setState: (EditState) -> Unit) {
    Problems.note("Edit", error)
    val lib = GalratorApp.lib
    val message = error.message ?: error.javaClass.simpleName
    val tried = tries[id] ?: 0
    val retryAt = when {
        error is Gemini.DailyLimit -> error.until
        error is IOException && tried < RETRY_MINUTES.size -> {
            tries[id] = tried + 1
            System.currentTimeMillis() + RETRY_MINUTES[tried] * 60_000
        }
        else -> null
    }
    if (retryAt != null) {
        lib.updateEpisode(id) { it.copy(retryAt = retryAt) }
        val text = if (error is Gemini.DailyLimit) "Free daily limit reached. It resets at midnight Pacific." else message
        EditRunner.setState(id, EditState("queued", message = text), setState)
    } else {
        tries.remove(id)
        lib.updateEpisode(id) { it.copy(retryAt = null, editError = message) }
        EditRunner.setState(id, EditState("failed", message = message), setState)
    }
}
