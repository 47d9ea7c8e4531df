/*
 * Runs one background speaker lookup per episode on an IO scope, whose SupervisorJob keeps one
 * failed lookup from cancelling the others. findLater gates on AI readiness and a set of ids, and
 * needed decides from the stored analysis whether the model is worth asking. find then calls
 * Gemini or the ChatGPT-backed AIEditor and saves the speakers and turns. rename changes a speaker
 * list in memory only.
 */
package app.galrator.android.edit

import app.galrator.android.GalratorApp
import app.galrator.android.edit.WorkService.Companion.aiReady
import app.galrator.android.feeds.Html
import app.galrator.android.model.Speaker

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kotlin.text.Regex

/**
 * Finds who's speaking in a transcript with the configured AI editor. One lookup per episode
 * fills in both the speakers and their turns; names stay user-renamable afterward.
 */
internal object Speakers {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Ids once queued are never removed here, so each episode is looked up at most once per
     * process.
     */
    private val running = ConcurrentHashMap.newKeySet<String>()

    /** A "Name: " speaker label at the start of a transcript line. */
    private val NAME_LABEL = Regex("""^[A-Z][\w.'\- ]{0,30}: """)

    /**
     * Worth a model look when the transcript has at least 10 lines, hasn't been checked yet,
     * and at most a third of its lines carry a name label.
     */
    private fun needed(episodeId: String): Boolean {
        val a = GalratorApp.lib.analysis(episodeId) ?: return false
        if (a.speakersChecked) return false
        val lines = a.transcript
        if (lines.size < 10) return false
        val labeled = lines.count { NAME_LABEL.containsMatchIn(it.text) }
        // Integer division: with 10 lines, up to 3 labeled lines still count as needed, while 4 do
        // not.
        return labeled <= lines.size / 3
    }

    /** Fire-and-forget; no-op when AI isn't ready or the episode was already queued. */
    fun findLater(episodeId: String) {
        if (aiReady() && running.add(episodeId)) scope.launch { if (needed(episodeId)) find(episodeId) }
    }

    /**
     * Asks the model who speaks when, for the current transcript, and stores what came back.
     * Only overwrites if the transcript has not changed underneath.
     */
    private suspend fun find(episodeId: String) {
        val lib = GalratorApp.lib
        val ep = lib.episode(episodeId) ?: return
        val pod = lib.podcast(ep.podcastId) ?: return
        val snapshot = lib.analysis(episodeId) ?: return
        val s = GalratorApp.settings.v
        val notes = Html.plain(lib.notes(ep.id))
        val result: SpeakersResult =
            if (s.editor == "gemini") {
                Gemini.speakers(pod.title, ep.title, notes, snapshot.transcript, s.geminiKey)
            } else {
                if (ChatGPT.models.value.isEmpty()) ChatGPT.loadModels()
                val model =
                    s.chatModel.ifBlank { ChatGPT.models.value.firstOrNull()?.slug }
                        ?: return
                AIEditor.speakers(pod.title, ep.title, notes, snapshot.transcript, model)
            }
        val current = lib.analysis(episodeId) ?: return
        if (current.transcript.size != snapshot.transcript.size) return // the transcript moved; don't trust the read
        lib.saveAnalysis(
            current.copy(
                speakers = result.speakers,
                turns = result.turns,
                speakersChecked = true,
            ),
        )
    }

    /** A rename only: turns, times and classifications stay put. */
    fun rename(
        speakers: List<Speaker>,
        id: Int,
        name: String,
    ): List<Speaker> = speakers.map { if (it.id == id) Speaker(id, name.trim().take(60)) else it }
}
