/*
 * What the AI editors are asked and what they answer: EditRequest goes to AIEditor.edit and
 * Gemini.edit (through AIEditor.userPrompt), EditResult comes back from AIEditor.parse, and
 * SpeakersResult from AIEditor.parseSpeakers.
 */
package app.galrator.android.edit

import app.galrator.android.model.Chapter
import app.galrator.android.model.Flagged
import app.galrator.android.model.Line
import app.galrator.android.model.ScriptureRef
import app.galrator.android.model.Segment
import app.galrator.android.model.Speaker
import app.galrator.android.model.Turn

/**
 * One episode for the editor: titles, length (s), show notes, the listener's instructions, the
 * show's own chapters, what to produce, and the timestamped transcript.
 */
data class EditRequest(
    val podcastTitle: String,
    val episodeTitle: String,
    val duration: Double,
    val showNotes: String,
    val instructions: String,
    val showChapters: List<Chapter>,
    val wantCuts: Boolean,
    val wantChapters: Boolean,
    val findScripture: Boolean,
    val transcript: List<Line>,
)

/** The editor's answer: chapters, cut segments, a summary, scripture readings and sexual-content flags. */
data class EditResult(
    val chapters: List<Chapter>,
    val segments: List<Segment>,
    val summary: String,
    val scripture: List<ScriptureRef>,
    val sexual: List<Flagged>,
)

/** Who speaks in an episode, and where each turn starts. */
data class SpeakersResult(val speakers: List<Speaker>, val turns: List<Turn>)
