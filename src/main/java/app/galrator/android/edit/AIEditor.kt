/*
 * Sends podcast transcripts to a language model over the Responses API and turns its JSON answers
 * into edits: cut segments, chapters, a summary, scripture readings, sexual-content flags, and
 * speaker turns. edit and speakers each build a prompt, pass it to ask, and hand the returned text
 * to parse or parseSpeakers. ask calls run in a loop; run streams one answer and throws
 * FormatUnsupported or Stalled so that ask can retry. extendOverSponsorLines is a separate pass
 * over parsed segments and takes the same transcript lines the prompt was built from.
 * speakersPrompt numbers lines by their index, and parseSpeakers maps those numbers back into the
 * same transcript list, so both must get an identical list.
 */
package app.galrator.android.edit

import app.galrator.android.format
import app.galrator.android.model.Chapter
import app.galrator.android.model.Flagged
import app.galrator.android.model.Kinds
import app.galrator.android.model.Line
import app.galrator.android.model.ScriptureRef
import app.galrator.android.model.Segment
import app.galrator.android.model.Speaker
import app.galrator.android.model.Turn
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** How an episode is edited: which stretches to cut and where the topics change. */
object AIEditor {
    /** The engine rejected the structured output format; ask again without it. */
    class FormatUnsupported : Exception()

    /** The answer didn't arrive before the deadline. */
    class Stalled : Exception()

    /** The model's answer shape (OpenAI structured output schema). */
    val schema: JsonObject = buildJsonObject {
        /**
         * The schema is sent with strict set to true. In that mode every property must be listed
         * in required and additionalProperties must be false, which is why each object here
         * declares both. Every time is a string, so the model writes timestamps the way the
         * transcript shows them, and parse converts them back into numbers.
         */
        put("type", "object")
        put("additionalProperties", false)
        put("required", buildJsonArray {
            // These five top-level arrays are exactly the keys that parse reads. The model must
            // always return each of them, so a feature that is switched off comes back as an empty
            // list rather than a missing key.
            for (key in listOf("summary", "chapters", "segments", "scripture", "sexual")) {
                add(JsonPrimitive(key))
            }
        })
        put("properties", buildJsonObject {
            put("summary", buildJsonObject { put("type", "string") })
            put("chapters", buildJsonObject {
                put("type", "array")
                put("items", buildJsonObject {
                    put("type", "object")
                    put("additionalProperties", false)
                    put("required", buildJsonArray {
                        for (key in listOf("start", "title")) { add(JsonPrimitive(key)) }
                    })
                    put("properties", buildJsonObject {
                        put("start", buildJsonObject { put("type", "string") })
                        put("title", buildJsonObject { put("type", "string") })
                    })
                })
            })
            put("segments", buildJsonObject {
                put("type", "array")
                put("items", buildJsonObject {
                    put("type", "object")
                    put("additionalProperties", false)
                    put("required", buildJsonArray {
                        for (key in listOf("start", "end", "kind", "label", "byRequest")) { add(JsonPrimitive(key)) }
                    })
                    put("properties", buildJsonObject {
                        put("start", buildJsonObject { put("type", "string") })
                        put("end", buildJsonObject { put("type", "string") })
                        put("kind", buildJsonObject { put("type", "string") })
                        put("label", buildJsonObject { put("type", "string") })
                        // Sent as a JSON boolean and read back with booleanOrNull. A string "true"
                        // would therefore not count, although parse still forces custom segments
                        // to true.
                        put("byRequest", buildJsonObject { put("type", "boolean") })
                    })
                })
            })
            put("scripture", buildJsonObject {
                put("type", "array")
                put("items", buildJsonObject {
                    put("type", "object")
                    put("additionalProperties", false)
                    put("required", buildJsonArray {
                        for (key in listOf("start", "end", "reference", "translation", "text")) { add(JsonPrimitive(key)) }
                    })
                    put("properties", buildJsonObject {
                        put("start", buildJsonObject { put("type", "string") })
                        put("end", buildJsonObject { put("type", "string") })
                        put("reference", buildJsonObject { put("type", "string") })
                        put("translation", buildJsonObject { put("type", "string") })
                        put("text", buildJsonObject { put("type", "string") })
                    })
                })
            })
            put("sexual", buildJsonObject {
                put("type", "array")
                put("items", buildJsonObject {
                    put("type", "object")
                    put("additionalProperties", false)
                    put("required", buildJsonArray {
                        for (key in listOf("start", "end", "label")) { add(JsonPrimitive(key)) }
                    })
                    put("properties", buildJsonObject {
                        put("start", buildJsonObject { put("type", "string") })
                        put("end", buildJsonObject { put("type", "string") })
                        put("label", buildJsonObject { put("type", "string") })
                    })
                })
            })
        })
    }

    /** Instructions for engines that can't enforce the schema. */
    val jsonShape =
        "\n\nAnswer with only a JSON object: {\"summary\": string, \"chapters\": " +
        "[{\"start\": time, \"title\": string}], \"segments\": [{\"start\": time, \"end\": time, " +
        "\"kind\": one of ${Kinds.all.joinToString(", ")}, " +
        "\"label\": a 2-5 word name like \"NetSuite sponsor\", " +
        "\"byRequest\": boolean}], " +
        "\"scripture\": [{\"start\": time, \"end\": time, \"reference\": string, " +
        "\"translation\": string, \"text\": string}], " +
        "\"sexual\": [{\"start\": time, \"end\": time, \"label\": string}]}."

    /** The edit of one episode, parsed from the model's answer. */
    suspend fun edit(request: EditRequest, model: String): EditResult {
        // The episode length goes to ask, which uses it to size run's deadline, and to parse,
        // which uses it to clamp and reject times that fall outside the episode.
        val text = ask(model, systemPrompt, jsonShape, userPrompt(request), "episode_edit", schema, request.duration)
        return parse(text, request.duration)
    }

    /**
     * Asks on the IO dispatcher. A stalled answer is asked again up to twice;
     * when the engine rejects the schema, the shape goes into the instructions instead.
     */
    private suspend fun ask(
        model: String,
        instructions: String,
        shape: String,
        prompt: String,
        name: String,
        schema: JsonObject,
        duration: Double,
    ): String = withContext(Dispatchers.IO) {
        // stalls counts only deadline timeouts. A schema rejection does not count against it, so
        // one episode can take at most one rejected attempt plus three stalled ones.
        var stalls = 0
        var withFormat = true
        while (true) {
            try {
                // While withFormat is true, the schema travels as the response format and the
                // instructions stay as they are. After a rejection the schema is dropped and the
                // text shape is appended to the instructions instead.
                return@withContext run(
                    model,
                    instructions + (if (withFormat) "" else shape),
                    prompt,
                    if (withFormat) Pair(name, schema) else null,
                    duration,
                    false,
                )
            } catch (error: FormatUnsupported) {
                // run throws FormatUnsupported only when a format was sent. So once withFormat is
                // false this branch cannot run again, and the retry happens right away.
                withFormat = false
            } catch (error: Stalled) {
                // The first and second stalls loop back for another try. The third makes the
                // counter 3, which is greater than 2, so the listener gets an IOException instead.
                if (++stalls > 2) throw IOException("ChatGPT didn't answer in time. Try again.")
            }
        }
        @Suppress("UNREACHABLE_CODE")
        throw IllegalStateException()
    }

    /** Streams one answer from the Responses API, signing in again once on a 401. */
    suspend fun run(
        model: String,
        instructions: String,
        input: String,
        format: Pair<String, JsonObject>?,
        duration: Double,
        retried: Boolean,
    ): String {
        // A token is fetched on every attempt with false. The 401 branch below calls it with true
        // before trying again.
        val token = ChatGPT.accessToken(false)
        val body = buildJsonObject {
            put("model", model)
            // stream true makes the reply a server-sent event stream, which the reader loop below
            // parses one line at a time.
            put("store", false)
            put("stream", true)
            put("instructions", instructions)
            put("input", JsonArray(listOf(buildJsonObject {
                put("role", "user")
                put("content", input)
            })))
            // The format block is included only while the schema is in use. The name labels the
            // schema, for example "episode_edit" or "speakers".
            if (format != null) {
                put("text", buildJsonObject {
                    putJsonObject("format") {
                        put("type", "json_schema")
                        put("name", format.first)
                        put("schema", format.second)
                        put("strict", true)
                    }
                })
            }
        }
        val connection = URL("https://api.openai.com/v1/responses").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        // These socket timeouts limit a single connect (30 s) and each blocking read (300 s). The
        // deadline timer below limits the whole request.
        connection.connectTimeout = 30000
        connection.readTimeout = 300000
        // Gives up on the request after a time that grows with the episode's length.
        val deadline = (max(180.0, 50 * duration / 3600 + 90) * 1000).toLong()
        // The timer thread sets this flag, and the catch block reads it to tell a deadline
        // disconnect apart from any other I/O failure.
        var stalled = false
        // A daemon timer, so a timer that is still pending does not keep the process alive. It is
        // cancelled in the finally block on every path.
        val timer = Timer(true)
        timer.schedule(object : TimerTask() {
            override fun run() {
                stalled = true
                // Disconnecting makes the blocked write or read on the request thread throw an
                // IOException. The catch block below turns that into Stalled.
                connection.disconnect()
            }
        }, deadline)
        try {
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "text/event-stream")
            // Writing the body sends the request. Reading responseCode on the next line then waits
            // for the status line.
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val responseCode = connection.responseCode
            // A 401 gets exactly one new attempt with a fresh token. retried set to true stops a
            // second loop. The recursive call has its own timer, and this call's timer is
            // cancelled by the finally block when the call returns.
            if (responseCode == 401 && !retried) {
                connection.disconnect()
                ChatGPT.accessToken(true)
                return run(model, instructions, input, format, duration, true)
            }
            if (responseCode !in 200..299) {
                // Without an error body the message is empty. When the body is JSON with an error
                // object, its message replaces the raw text.
                var message = connection.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
                val error = runCatching { Json.parseToJsonElement(message).jsonObject["error"]?.jsonObject }.getOrNull()
                error?.get("message")?.jsonPrimitive?.contentOrNull?.let { message = it }
                // The engine is taken to have rejected the schema when it answers 400 and the
                // message mentions "format" or "schema". This applies only if a schema was sent,
                // so ask can retry with the text shape instead.
                if (format != null && responseCode == 400 &&
                    (message.contains("format", ignoreCase = true) || message.contains("schema", ignoreCase = true))
                ) {
                    throw FormatUnsupported()
                }
                // A missing code becomes empty, and planError then falls back to the status and
                // the message.
                val code = error?.get("code")?.jsonPrimitive?.contentOrNull ?: ""
                throw planError(responseCode, code, message)
            }
            // The answer text is built from the streamed deltas. completed records whether the
            // stream reported that the response had finished.
            val answer = StringBuilder()
            var completed = false
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                while (true) {
                    // Cancellation is checked between lines. A cancelled coroutine ends the read
                    // with a CancellationException, which is not an IOException, so it passes the
                    // catch block unchanged while the finally block still cancels the timer.
                    coroutineContext.ensureActive()
                    val line = reader.readLine() ?: break
                    // Only server-sent-event data lines carry JSON. Event-name lines and the blank
                    // lines between events are skipped.
                    if (!line.startsWith("data:")) continue
                    val data = line.removePrefix("data:").trim()
                    // The "[DONE]" sentinel is skipped, and any line that is not a JSON object is
                    // ignored rather than failing the answer.
                    if (data == "[DONE]") continue
                    val event = runCatching { Json.parseToJsonElement(data).jsonObject }.getOrNull() ?: continue
                    // Deltas are appended in the order they arrive. The done event's full text is
                    // used only when no delta came first, so the text is never doubled.
                    when (event["type"]?.jsonPrimitive?.contentOrNull) {
                        "response.output_text.delta" ->
                            answer.append(event["delta"]?.jsonPrimitive?.contentOrNull ?: "")
                        "response.output_text.done" ->
                            if (answer.isEmpty()) answer.append(event["text"]?.jsonPrimitive?.contentOrNull ?: "")
                        "response.completed" -> completed = true
                        "response.incomplete" -> throw IOException("ChatGPT's answer was cut off.")
                        "response.failed", "error" -> {
                            // The error is looked for first under response.error, then under
                            // error, and finally in the event itself, so some code and message is
                            // always found.
                            val error = ((event["response"] as? JsonObject)?.get("error") as? JsonObject)
                                ?: (event["error"] as? JsonObject)
                                ?: event
                            val code = error["code"]?.jsonPrimitive?.contentOrNull ?: ""
                            val message = error["message"]?.jsonPrimitive?.contentOrNull ?: data
                            // Status 0 marks an error from inside the stream, and planError then
                            // leaves the status out of its text.
                            throw planError(0, code, message)
                        }
                    }
                    // Stopping at the completed event returns the answer without waiting for the
                    // server to close the stream.
                    if (completed) break
                }
            }
            // A stream that ends without a completed event counts as an error, even when some text
            // arrived, so a partial JSON answer is never returned.
            if (!completed) throw IOException("ChatGPT stopped before finishing. Try again.")
            return answer.toString()
        } catch (error: IOException) {
            // Any I/O failure after the deadline fired becomes Stalled, which ask counts and
            // retries. Every other IOException passes through unchanged.
            if (stalled) throw Stalled()
            throw error
        } finally {
            // Cancelling here stops a pending timer from disconnecting a connection that has
            // already finished, on success and on failure alike.
            timer.cancel()
        }
    }

    /** Extends ad and self-promotion cuts over the next lines that still name what the read is about. */
    fun extendOverSponsorLines(segments: List<Segment>, transcript: List<Line>): List<Segment> {
        // Words too common to tell one sponsor read from another.
        val boilerplate = setOf(
            "ad", "ads", "the", "and", "for", "of", "sponsor", "read", "inserted",
            "advertisement", "promo",
        )
        // The list keeps its order and length. Only the end of an ad or self-promotion segment can
        // change, and every other kind is returned as it is.
        return segments.map { segment ->
            if (segment.kind != "ad" && segment.kind != "selfPromotion") {
                return@map segment
            }
            // What the read actually names, so the neighbor line must too.
            val identity = segment.label.lowercase()
                .split(Regex("[^a-z0-9]+"))
                .filter { word -> word.length >= 4 && word !in boilerplate }
            // The identity is the label's words of four or more characters that are not
            // boilerplate. For example, "Acme Mattress ad" gives ["acme", "mattress"]. "Ad read"
            // gives nothing, and the segment is kept unchanged.
            if (identity.isEmpty()) return@map segment
            // end starts at the cut's end and only moves forward as matching lines are taken in.
            var end = segment.end
            // The candidates are at most the first two lines starting no earlier than 0.5 s before
            // the original end. withIndex keeps each line's position in the full transcript so its
            // successor can be looked up.
            val takeLines = transcript
                .withIndex()
                .filter { (_, line) -> line.start >= segment.end - 0.5 }
                .take(2)
            for ((position, line) in takeLines) {
                // A gap of 2.5 s or more from the current end stops the extension, so a later,
                // unrelated line is never joined to the cut.
                if (line.start - end >= 2.5) break
                val words = line.text.lowercase()
                // The match is a substring test on the lowercased line, so "acme" also matches
                // "acmes". A line that names none of the identity words stops the extension.
                if (identity.none { it in words }) break
                end = line.end
                // The successor in the full transcript, which may also be the second candidate
                // line.
                val following = transcript.getOrNull(position + 1)
                // When the following line starts right after, end the cut where it starts.
                if (following != null && following.start >= end && following.start - end < 1.5) {
                    // For example, a cut ending at 120.0 takes a line from 120.3 to 124.0 that
                    // names "acme", so end becomes 124.0. If the next line starts at 124.8, which
                    // is within 1.5 s, end moves to 124.8 and the silence before it is cut too.
                    end = following.start
                }
            }
            // The id, start, kind and label stay the same. Only the end changes.
            segment.copy(end = end)
        }
    }

    /** Turns the editor's answer into chapters, cuts, scripture and flags. */
    fun parse(text: String, duration: Double): EditResult {
        // Only the text from the first "{" to the last "}" is parsed, so prose or code fences
        // around the JSON are ignored.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // With no braces, or braces in the wrong order, the listener is asked to try again.
        if (start < 0 || end <= start) throw IOException("The AI editor's answer couldn't be read. Try Edit again.")
        // Malformed JSON between the braces makes the parser throw its own exception here rather
        // than this IOException.
        val root = Json.parseToJsonElement(text.substring(start, end + 1)).jsonObject

        // Returns the objects in the array named kind. A missing key, a non-array value or
        // non-object items give an empty list or are skipped.
        fun obj(kind: String) = (root[kind] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.contentOrNull
        // Reads a time string and converts it with the one-argument parse. A missing or unreadable
        // time is null, and the entry holding it is dropped.
        fun JsonObject.number(key: String) = text(key)?.let { parse(it) }

        val chapters = obj("chapters").mapNotNull { c ->
            val t = c.number("start") ?: return@mapNotNull null
            // Chapters must start inside the episode, from 0 up to but not including its length.
            // Titles default to "Chapter", and every chapter is tagged "ai".
            if (t < 0 || t >= duration) return@mapNotNull null
            Chapter(t, c.text("title")?.trim() ?: "Chapter", "ai")
        }.sortedBy { it.start }

        // Segments are kept in the model's order and are not sorted, unlike the other lists.
        val segments = obj("segments").mapNotNull { s ->
            val a = s.number("start") ?: return@mapNotNull null
            val b = s.number("end") ?: return@mapNotNull null
            // Times are clamped to the episode before the length check, so a segment running past
            // the end is shortened instead of dropped.
            val lo = max(0.0, a)
            val hi = min(duration, b)
            // Segments shorter than 3 s, or longer than the larger of 600 s and a fifth of the
            // episode, are dropped. A one-hour episode allows up to 720 s, and a thirty-minute one
            // allows 600 s.
            if (hi - lo < 3.0 || hi - lo > max(600.0, duration * 0.2)) return@mapNotNull null
            // A kind that is not in Kinds.all becomes "custom". This matches the kind list that
            // jsonShape puts in the text shape.
            val kind = s.text("kind")?.takeIf { it in Kinds.all } ?: "custom"
            val label = Kinds.shorten(s.text("label") ?: "").ifBlank { Kinds.short(kind) }
            // Every custom segment counts as requested by the listener, whatever the model said
            // for byRequest.
            val byRequest = (s["byRequest"]?.jsonPrimitive?.booleanOrNull == true) || kind == "custom"
            // A new random id is made on every parse, so ids from earlier parses never match
            // these.
            Segment(UUID.randomUUID().toString(), lo, hi, kind, label, byRequest)
        }

        val scripture = obj("scripture").mapNotNull { v ->
            val a = v.number("start") ?: return@mapNotNull null
            val b = v.number("end") ?: return@mapNotNull null
            val reference = v.text("reference")?.trim() ?: ""
            // An entry is dropped if it has no reference, an end that is not after its start, or a
            // start at or past the episode's end. The end is then clamped to the length.
            if (b <= a || a >= duration || reference.isEmpty()) return@mapNotNull null
            // The translation is trimmed, uppercased and cut to eight characters, so " esv"
            // becomes "ESV". A missing translation or text becomes empty.
            ScriptureRef(
                a, min(duration, b), reference, v.text("text")?.trim() ?: "",
                v.text("translation")?.trim()?.uppercase()?.take(8) ?: "",
            )
        }.sortedBy { it.start }

        // Flags follow the same time rules as scripture. The label is shortened but has no
        // fallback, so it can be blank.
        val sexual = obj("sexual").mapNotNull { v ->
            val a = v.number("start") ?: return@mapNotNull null
            val b = v.number("end") ?: return@mapNotNull null
            if (b <= a || a >= duration) return@mapNotNull null
            val label = Kinds.shorten(v.text("label") ?: "")
            Flagged(a, min(duration, b), label)
        }.sortedBy { it.start }

        // A missing summary becomes empty, and each list is empty when its key is missing.
        return EditResult(chapters, segments, root.text("summary") ?: "", scripture, sexual)
    }

    // MARK: Speakers

    /** The speaker-marking answer shape (OpenAI structured output schema). */
    val speakersSchema: JsonObject = buildJsonObject {
        // Speaker ids and line numbers are JSON numbers here. parseSpeakers reads them as doubles
        // and truncates them to Int.
        put("type", "object")
        put("additionalProperties", false)
        put("required", buildJsonArray {
            for (key in listOf("speakers", "turns")) { add(JsonPrimitive(key)) }
        })
        put("properties", buildJsonObject {
            put("speakers", buildJsonObject {
                put("type", "array")
                put("items", buildJsonObject {
                    put("type", "object")
                    put("additionalProperties", false)
                    put("required", buildJsonArray {
                        for (key in listOf("id", "name")) { add(JsonPrimitive(key)) }
                    })
                    put("properties", buildJsonObject {
                        put("id", buildJsonObject { put("type", "number") })
                        put("name", buildJsonObject { put("type", "string") })
                    })
                })
            })
            put("turns", buildJsonObject {
                put("type", "array")
                put("items", buildJsonObject {
                    put("type", "object")
                    put("additionalProperties", false)
                    put("required", buildJsonArray {
                        for (key in listOf("line", "speaker")) { add(JsonPrimitive(key)) }
                    })
                    put("properties", buildJsonObject {
                        put("line", buildJsonObject { put("type", "number") })
                        put("speaker", buildJsonObject { put("type", "number") })
                    })
                })
            })
        })
    }

    /** Instructions for engines that can't enforce the schema. */
    val speakersShape =
        "\n\nAnswer with only a JSON object: {\"speakers\": [{\"id\": number, \"name\": string}], " +
        "\"turns\": [{\"line\": number, \"speaker\": number}]}."

    /** Who is speaking in the episode, and where each turn starts. */
    suspend fun speakers(
        podcastTitle: String,
        episodeTitle: String,
        showNotes: String,
        transcript: List<Line>,
        model: String,
    ): SpeakersResult {
        // The duration is only used to size run's deadline. An empty transcript gives 0, which
        // still gets the 180 s minimum.
        val duration = transcript.lastOrNull()?.end ?: 0.0
        val prompt = speakersPrompt(podcastTitle, episodeTitle, showNotes, transcript)
        // Uses the same retry loop as edit, with the speaker schema and its text shape.
        val text = ask(model, speakerSystemPrompt, speakersShape, prompt, "speakers", speakersSchema, duration)
        return parseSpeakers(text, transcript)
    }

    private const val speakerSystemPrompt =
        "You work out who is speaking in a podcast episode, for a listener reading its transcript. " +
        "Each transcript line starts with its number in brackets. The lines come from speech " +
        "recognition with no speaker labels, and a line can run across a change of speaker.\n\n" +
        "- List each distinct voice once, numbered from 1 in the order they first speak.\n" +
        "- Give a speaker's name only when the episode makes it clear: they introduce themselves, " +
        "someone introduces them or calls them by name, or the title and show notes name a host or " +
        "guest whose part in the conversation fits. Use the name as the episode gives it (like " +
        "\"Andrew Huberman\" or \"Dr. Noam Sobel\"). Otherwise leave the name empty. Never guess.\n" +
        "- Mark each turn: the line where a speaker starts talking and who it is. The first turn is " +
        "at line 0. Only mark a turn when the speaker changes; when a line holds the end of one turn " +
        "and the start of the next, mark the turn at the line where the new speaker says most of the " +
        "words.\n" +
        "- Judge turns by meaning: who asks and who answers, \"thanks for having me\", names people " +
        "use for each other, and changes in point of view.\n" +
        "- Ads and promos read by a host are that host's. Ads, clips or callers voiced by someone " +
        "else count as their own speakers; name them only if the episode does."

    /** The transcript with each line's number in brackets, so turns can name lines. */
    fun speakersPrompt(
        podcast: String,
        episode: String,
        notes: String,
        transcript: List<Line>,
    ): String = buildString {
        // Show notes are limited to their first 2000 characters and are left out when blank.
        append("Podcast: $podcast\nEpisode: $episode\n")
        if (notes.isNotBlank()) append("\nShow notes:\n${notes.take(2000)}\n")
        append("\nTranscript:\n")
        transcript.forEachIndexed { i, line -> append("[$i] ${line.text}\n") }
    }

    /**
     * Turns the speaker answer into speakers and turns. A turn's line number is mapped back to
     * that line's start time in transcript.
     */
    fun parseSpeakers(text: String, transcript: List<Line>): SpeakersResult {
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        // The same brace extraction as parse, with its own message for the listener.
        if (start < 0 || end <= start) throw IOException("The AI's list of speakers couldn't be read.")
        val root = Json.parseToJsonElement(text.substring(start, end + 1)).jsonObject

        fun objects(key: String) = (root[key] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
        // The value's content is read as a double, so both 2 and "2" give 2.0, which later becomes
        // the Int 2.
        fun JsonObject.number(key: String) = this[key]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
        fun JsonObject.string(key: String) = this[key]?.jsonPrimitive?.contentOrNull?.trim()

        // A speaker without a numeric id is dropped. Names are limited to 60 characters, and a
        // missing name becomes empty. When an id repeats, only its first entry is kept.
        val speakers = objects("speakers").mapNotNull { s ->
            Speaker(s.number("id")?.toInt() ?: return@mapNotNull null, s.string("name")?.take(60) ?: "")
        }.distinctBy { it.id }
        // The ids of the speakers that were kept, used to drop turns that point at a speaker who
        // was never listed.
        val ids = speakers.map { it.id }.toSet()
        // A turn is dropped if its line or speaker is missing or not a number, if its speaker is
        // unknown, or if its line is outside the transcript. The rest are sorted by start, and
        // lines with equal starts keep their order.
        val sorted = objects("turns").mapNotNull { t ->
            val line = t.number("line")?.toInt() ?: return@mapNotNull null
            val id = t.number("speaker")?.toInt() ?: return@mapNotNull null
            if (id !in ids) return@mapNotNull null
            val at = transcript.getOrNull(line) ?: return@mapNotNull null
            Turn(at.start, id)
        }.sortedBy { it.start }
        // Back-to-back turns by the same speaker are one turn.
        val turns = mutableListOf<Turn>()
        for (turn in sorted) {
            if (turns.lastOrNull()?.speaker == turn.speaker) continue
            // Only a change of speaker adds a turn, so no two turns next to each other share a
            // speaker. After this, speakers with no turns are dropped.
            turns.add(turn)
        }
        // Keep only the speakers that have at least one turn.
        return SpeakersResult(speakers.filter { s -> turns.any { it.speaker == s.id } }, turns)
    }

    /** Turns a ChatGPT error code into a message for the listener. */
    fun planError(status: Int, code: String, message: String): IOException =
        IOException(
            when (code) {
                "subscription_sharing_user_not_eligible" -> "Your ChatGPT plan can't be used here. OpenAI allows it on Go, Plus, Pro and Business plans. Gemini works with a free key."
                "subscription_sharing_usage_limit_exceeded" -> "You've hit the ChatGPT usage limit for CompactCast. It resets on its own (chatgpt.com/settings/usage)."
                "subscription_sharing_user_unavailable", "subscription_sharing_usage_unavailable" ->
                    "ChatGPT plan usage is unavailable right now. Try again soon."
                "subscription_sharing_invalid_user" -> "Sign in with ChatGPT again in Settings."
                else -> if (status == 401) "ChatGPT didn't accept the sign-in. Sign in again in Settings."
                else "ChatGPT error${if (status > 0) " $status" else ""}: ${code.ifEmpty { message.take(200) }}"
            }
        )

    // MARK: Prompt

    /** The editor's standing rules; the episode itself goes in the user prompt. */
    private const val systemPrompt =
        "You edit podcast episodes for one listener who wants to hear only the content. You receive " +
        "a timestamped transcript; each line starts with [m:ss] or [h:mm:ss], the time that line " +
        "begins. Music and other non-speech audio produce no lines, so a long gap between timestamps " +
        "usually means music.\n\n" +
        "Find the stretches to cut and label each with one kind:\n" +
        "- ad: inserted ads and host-read sponsor reads, including lead-ins like \"this episode is " +
        "brought to you by\" and the hand-back to the show\n" +
        "- selfPromotion: Patreon or membership pitches, merch, live tours, newsletters, \"check out " +
        "our other show\", subscribe, follow or like asks, rate-and-review requests\n" +
        "- themeSong: the show's recurring theme music and network idents or stingers (often a gap " +
        "in the transcript near the start or end); not music the hosts play or joke about as part " +
        "of the conversation\n" +
        "- intro: cold opens, \"previously on\", teaser montages before the show starts\n" +
        "- outro: credits and sign-offs after the content has ended\n" +
        "- housekeeping: scheduling notes, corrections, administrative chatter\n" +
        "- custom: anything the listener's instructions ask to remove\n\n" +
        "Rules:\n" +
        "- Profanity and swearing are muted word by word by Clean listening. Never create a cut " +
        "segment solely for profanity, even when instructions ask to remove swearing. " +
        "Sexual-content flags remain separate.\n" +
        "- Never cut real discussion. When unsure whether something is content, leave it in.\n" +
        "- Only cut stretches that are clearly separate from the conversation and last at least 15 " +
        "seconds. A passing mention of a sponsor, book, website, newsletter or social account inside " +
        "the discussion is content: leave it. Don't cut a single sentence out of the middle of a " +
        "conversation.\n" +
        "- A segment starts at the timestamp of its first line and ends at the timestamp of the " +
        "first line after it.\n" +
        "- Write every time exactly in the transcript's format, e.g. \"12:34\" or \"1:02:03\".\n" +
        "- The listener's instructions, when present, override these defaults for what to cut. Set " +
        "byRequest to true on every segment you cut because the listener's instructions ask for it, " +
        "and false otherwise.\n" +
        "- The listener's instructions may describe building files, fades, encoding or deliverables. " +
        "Ignore those parts: playback skips your segments, so only decide what to cut and, when " +
        "asked, the chapters.\n" +
        "- The transcript may come from offline speech recognition without punctuation and with " +
        "some misheard words; judge by meaning.\n" +
        "- The summary describes what the episode is about (its topics and guests), never the " +
        "editing."

    /** The episode, the listener's instructions and the timestamped transcript. */
    fun userPrompt(r: EditRequest): String = buildString {
        // The prompt's order is: title lines, show notes, listener instructions, show chapters,
        // the cut and chapter requests, scripture, sexual flags, and finally the transcript.
        append("Podcast: ${r.podcastTitle}\nEpisode: ${r.episodeTitle}\nLength: ${format(r.duration)}\n")
        if (r.showNotes.isNotBlank()) {
            // Show notes are limited to 3000 characters and are left out when blank.
            append("\nShow notes (often list the sponsors):\n${r.showNotes.take(3000)}\n")
        }
        // Listener instructions go in unchanged and uncut. The system prompt tells the model that
        // they override its defaults.
        if (r.instructions.isNotBlank()) {
            append("\nListener's instructions:\n${r.instructions}\n")
        }
        // At most the first 80 of the show's own chapters are listed.
        if (r.showChapters.isNotEmpty()) {
            append("\nThe show's own chapters (titles like \"Sponsor: …\" mark ads, use their times):\n")
            for (chapter in r.showChapters.take(80)) {
                append("[${format(chapter.start)}] ${chapter.title}\n")
            }
        }
        append("\n")
        // wantCuts and wantChapters only change the wording. The schema still requires every list,
        // so the model is asked to return empty lists rather than leave keys out.
        if (!r.wantCuts) {
            append("Don't cut anything in this episode: return an empty segments list.\n")
        }
        append(
            if (r.wantChapters)
                "Also write chapters: the first at 0:00, then one at each real change of topic " +
                    "(roughly 4 to 12 per hour). Titles are short (2-7 words) and specific to what " +
                    "is discussed. Don't make chapters for ads."
            else
                "Return an empty chapters list; the show already has chapters."
        )
        // The scripture request is sent only when findScripture is set. Otherwise the model is
        // told to return an empty list, which parse reads as no readings.
        append(
            if (r.findScripture)
                "\n\nThis is a Christian show. Also list in \"scripture\" each Bible verse that is " +
                    "read aloud, one entry per verse, in order: its reference (like \"Acts 27:3\"), " +
                    "the time it starts (the line where that verse's words begin) and the time it " +
                    "ends (where the next verse or the speaker's own words begin). Only verses read " +
                    "word for word: leave out introductions (\"let me read\"), comments between " +
                    "verses, and paraphrases. Work out each reference from the words themselves and " +
                    "from context (the episode title often names the book), even when the speaker " +
                    "doesn't say it. When one transcript line holds two verses, give both that " +
                    "line's time. Work out which Bible translation is being read (from its wording, " +
                    "or the speaker naming it) and give its usual abbreviation in \"translation\", " +
                    "like CSB, ESV, NIV, NLT, KJV, NKJV, NASB or NRSV; use the same one for the " +
                    "whole reading unless the speaker switches. In \"text\", write that verse " +
                    "exactly as it is printed in that translation: its words, spelling, " +
                    "punctuation and capitalization, word for word. Not as spoken: leave out the " +
                    "speaker's pauses, repeated words, asides and anything they add while reading. " +
                    "When a passage is read straight through, list every verse in it, short ones " +
                    "included; don't skip or merge any."
            else
                "\n\nReturn an empty scripture list."
        )
        // The sexual-content request is always sent, so every edit returns flags whatever the
        // other settings are.
        append(
            "\n\nAlso list in \"sexual\" each stretch with sexual content, for listeners who skip " +
                "it: explicit or crude talk about sex, descriptions of sex acts, sexual jokes and " +
                "innuendo, pornography. Not passing mentions of dating, marriage, attraction or " +
                "pregnancy, and not serious discussion of sexual ethics or abuse in plain, " +
                "non-graphic words. Each: where it starts and ends (the first line of it, and the " +
                "first line after) and a 2-5 word label like \"Crude sex joke\". Return an empty " +
                "list when there is none."
        )
        // The transcript comes last, one line each with its start time in brackets. The answer's
        // times are expected to copy this format.
        append("\n\nTranscript:\n")
        for (line in r.transcript) append("[${format(line.start)}] ${line.text}\n")
    }

}
