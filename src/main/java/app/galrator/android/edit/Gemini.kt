/*
 * Talks to the Gemini generateContent and model-listing endpoints over HttpURLConnection to build
 * an episode's cut list, its speaker turns and short one-off answers. Each public call first gets
 * model ids from ids. ids serves an in-memory or saved list under a day old and asks the API
 * otherwise. The matching flash or flash-lite ids are then ordered newest first into a chain.
 * answer walks that chain and calls generate for each model, which builds the JSON request,
 * retries what can be retried, and throws DailyLimit or Gone so answer can move on. The usedUp
 * map, tied to one key's hash, and the stale flag are shared by every call and coroutine.
 */
package app.galrator.android.edit

import android.util.Log
import app.galrator.android.GalratorApp
import app.galrator.android.model.Line
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Google's generative language API. Builds an episode's cut list, works out
 * its speakers and gives quick single answers.
 *
 * Keys are worked as a model chain: a model that hits its free daily limit
 * is marked used up until the next midnight Pacific and the next model in
 * the chain is tried. A per-minute 429 waits and retries on the same model.
 */
object Gemini {
    /**
     * One listed model: id is the API name with its models/ prefix removed, and name is the
     * display name, or the id when none is given.
     */
    data class Model(val id: String, val name: String)
    /**
     * On-disk form of the model list in gemini-models.json: the epoch ms it was fetched and
     * id-to-name pairs, which ids reads back while they are under a day old.
     */
    @kotlinx.serialization.Serializable private class Saved(val at: Long, val models: List<Pair<String, String>>)
    /** Generation models this key can use, refreshed from the API. */
    val models = MutableStateFlow<List<Model>>(emptyList())

    /**
     * Epoch ms when models was last filled, from the API or the saved file; ids trusts the
     * in-memory list for 86,400,000 ms (24 hours) after it.
     */
    @Volatile private var loadedAt = 0L
    // Set when a model from the cached list 404'd, so the next listing goes
    // to the API.
    @Volatile private var stale = false

    /** Hash of the key whose used-up models [usedUp] holds. */
    @Volatile var usedUpKey = 0

    /** The model that answered the last edit. */
    @Volatile var lastEditModel: String? = null

    /**
     * Matches ids like gemini-3-flash or gemini-3.6-flash, with a major group and an optional
     * minor group; the end anchor keeps -flash-lite and any other suffixed id out.
     */
    private val FLASH = Regex("^gemini-(\\d+)(?:\\.(\\d+))?-flash$")
    /**
     * Same shape for the flash-lite family; family counts a missing minor as 0, so
     * gemini-3-flash-lite sorts as 3.0.
     */
    private val FLASH_LITE = Regex("^gemini-(\\d+)(?:\\.(\\d+))?-flash-lite$")

    /** Models left out of the chains. */
    private val NOT_THEMSELVES = setOf("gemini-2.5-flash", "gemini-3.5-flash", "gemini-3.7-flash")

    /** Fallback editing chain when the model list has no usable flash model. */
    private val BUILT_IN_EDIT = listOf("gemini-3.8-flash", "gemini-3.6-flash")

    /** Fallback quick-answer chain when the model list has no usable flash-lite model. */
    private val BUILT_IN_QUICK = listOf("gemini-3.5-flash-lite", "gemini-3.1-flash-lite")

    // Model id to the epoch ms until which its free daily limit is used up.
    private val usedUp = ConcurrentHashMap<String, Long>()

    /**
     * edit appends AIEditor.jsonShape to this text to form the system instruction for the cut-list
     * request.
     */
    private const val EDIT_SYSTEM = "You edit podcast episodes for one listener who wants to hear only the content. You receive a timestamped transcript; each line starts with [m:ss] or [h:mm:ss], the time that line begins. Music and other non-speech audio produce no lines, so a long gap between timestamps usually means music.\n\nFind the stretches to cut and label each with one kind:\n- ad: inserted ads and host-read sponsor reads, including lead-ins like \"this episode is brought to you by\" and the hand-back to the show\n- selfPromotion: Patreon or membership pitches, merch, live tours, newsletters, \"check out our other show\", subscribe, follow or like asks, rate-and-review requests\n- themeSong: the show's recurring theme music and network idents or stingers (often a gap in the transcript near the start or end); not music the hosts play or joke about as part of the conversation\n- intro: cold opens, \"previously on\", teaser montages before the show starts\n- outro: credits and sign-offs after the content has ended\n- housekeeping: scheduling notes, corrections, administrative chatter\n- custom: anything the listener's instructions ask to remove\n\nRules:\n- Profanity and swearing are muted word by word by Clean listening. Never create a cut segment solely for profanity, even when instructions ask to remove swearing. Sexual-content flags remain separate.\n- Never cut real discussion. When unsure whether something is content, leave it in.\n- Only cut stretches that are clearly separate from the conversation and last at least 15 seconds. A passing mention of a sponsor, book, website, newsletter or social account inside the discussion is content: leave it. Don't cut a single sentence out of the middle of a conversation.\n- A segment starts at the timestamp of its first line and ends at the timestamp of the first line after it.\n- Write every time exactly in the transcript's format, e.g. \"12:34\" or \"1:02:03\".\n- The listener's instructions, when present, override these defaults for what to cut. Set byRequest to true on every segment you cut because the listener's instructions ask for it, and false otherwise.\n- The listener's instructions may describe building files, fades, encoding or deliverables. Ignore those parts: playback skips your segments, so only decide what to cut and, when asked, the chapters.\n- The transcript may come from offline speech recognition without punctuation and with some misheard words; judge by meaning.\n- The summary describes what the episode is about (its topics and guests), never the editing."

    /**
     * speakers appends AIEditor.speakersShape to this text; it is sent with the flash-lite chain.
     */
    private const val SPEAKERS_SYSTEM = "You work out who is speaking in a podcast episode, for a listener reading its transcript. Each transcript line starts with its number in brackets. The lines come from speech recognition with no speaker labels, and a line can run across a change of speaker.\n\n- List each distinct voice once, numbered from 1 in the order they first speak.\n- Give a speaker's name only when the episode makes it clear: they introduce themselves, someone introduces them or calls them by name, or the title and show notes name a host or guest whose part in the conversation fits. Use the name as the episode gives it (like \"Andrew Huberman\" or \"Dr. Noam Sobel\"). Otherwise leave the name empty. Never guess.\n- Mark each turn: the line where a speaker starts talking and who it is. The first turn is at line 0. Only mark a turn when the speaker changes; when a line holds the end of one turn and the start of the next, mark the turn at the line where the new speaker says most of the words.\n- Judge turns by meaning: who asks and who answers, \"thanks for having me\", names people use for each other, and changes in point of view.\n- Ads and promos read by a host are that host's. Ads, clips or callers voiced by someone else count as their own speakers; name them only if the episode does."

    /**
     * What a 429 means: a per-minute limit (wait and retry on the same
     * model) or the free daily limit (move on to the next model).
     */
    private sealed interface Limit {
        /**
         * Carries no data: generate works out the reset time when it handles the limit.
         */
        object Daily : Limit
        /**
         * seconds is the RetryInfo delay rounded up to at least 1, or 60 when none is found;
         * generate clamps it to 5..300 before waiting.
         */
        class Minute(val seconds: Long) : Limit
    }

    /**
     * One generateContent call on [model], retried on per-minute limits,
     * server errors and a rejected thinking or schema setting.
     */
    private suspend fun generate(
        model: String,
        system: String,
        prompt: String,
        key: String,
        schema: JsonObject?,
        thinking: String?,
        timeoutMs: Int,
    ): String {
        // Counts every request sent to this model, including schema and thinking resends. It caps
        // minute-limit retries (more than 6 fails) and server-error retries (only while 3 or
        // fewer) with one shared count.
        var attempt = 0
        // Each starts true only when a value was passed and can only be turned off, by a 400
        // naming that field, so each field is dropped at most once per call.
        var wantSchema = schema != null
        var wantThinking = thinking != null
        while (true) {
            // A cancelled coroutine (run stopped, work cancelled) raises the
            // CancellationException here instead of backing off anyway.
            currentCoroutineContext().ensureActive()
            attempt++
            val body = buildJsonObject {
                putJsonObject("systemInstruction") {
                    putJsonArray("parts") { addJsonObject { put("text", system) } }
                }
                putJsonArray("contents") {
                    addJsonObject {
                        put("role", "user")
                        putJsonArray("parts") { addJsonObject { put("text", prompt) } }
                    }
                }
                putJsonObject("generationConfig") {
                    put("responseMimeType", "application/json")
                    // A low temperature keeps repeated answers for the same transcript close
                    // together.
                    put("temperature", 0.2)
                    // Google constrains the response to this shape.
                    if (wantSchema) put("responseJsonSchema", schema!!)
                    // thinkingLevel carries the caller's string as given, such as "medium" from
                    // edit.
                    if (wantThinking) putJsonObject("thinkingConfig") { put("thinkingLevel", thinking) }
                }
            }.toString()
            // The model id is part of the path, so a model that no longer exists answers 404,
            // which is handled below.
            val url = "https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent"
            // This blocks the calling thread; answer runs generate inside Dispatchers.IO.
            val (code, text) = request(url, key, timeoutMs, body)

            if (code in 200..299) {
                val root = Json.parseToJsonElement(text).jsonObject
                // A blocked prompt can still come back 2xx, so blockReason is checked before the
                // candidates are read.
                val blocked = (root["promptFeedback"] as? JsonObject)?.get("blockReason")?.jsonPrimitive?.contentOrNull
                if (blocked != null) throw IOException("Gemini declined this episode ($blocked).")
                val candidates = root["candidates"]?.jsonArray
                val first = candidates?.firstOrNull()?.jsonObject
                    ?: throw IOException("Gemini returned no answer.")
                val finish = first["finishReason"]?.jsonPrimitive?.contentOrNull
                // A cut-off answer is treated as a failure rather than returned partly written to
                // the callers' parsers.
                if (finish == "MAX_TOKENS") throw IOException("Gemini's answer was cut off.")
                if (finish == "SAFETY" || finish == "RECITATION") throw IOException("Gemini declined this episode ($finish).")
                Log.i("Galrator", "Gemini $model answered (schema ${if (wantSchema) "on" else "off"}, thinking ${if (wantThinking) thinking else "default"})")
                // A candidate with no content parts yields an empty string, not an error.
                val parts = first["content"]?.jsonObject?.get("parts")?.jsonArray ?: return ""
                // Parts flagged as thought are dropped. The rest are joined, so an answer split
                // over several text parts comes back whole.
                return parts.filterNot { it.jsonObject["thought"]?.jsonPrimitive?.contentOrNull == "true" }
                    .mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.contentOrNull }.joinToString("")
            }

            // A 429 is either the free daily limit, named by a QuotaFailure's
            // quotaId or quotaMetric, or a per-minute limit that waits for its
            // RetryInfo delay.
            if (code == 429) {
                // The error body may not be JSON; a parse failure leaves details null and falls
                // back to searching the raw text.
                val details = runCatching {
                    Json.parseToJsonElement(text).jsonObject["error"]?.jsonObject
                        ?.get("details") as? JsonArray
                }.getOrNull()
                val limit = details?.let {
                    val items = it.mapNotNull { d -> d as? JsonObject }
                    // Collects every violation of every QuotaFailure detail; matching the @type
                    // suffix ignores the type URL prefix in front of it.
                    val quotaIds = items
                        .filter { d -> (d["@type"]?.jsonPrimitive?.contentOrNull ?: "").endsWith("QuotaFailure") }
                        .flatMap { q -> ((q["violations"] as? JsonArray) ?: JsonArray(emptyList())) }
                        .mapNotNull { v -> v as? JsonObject }
                    // One violation whose quotaId or quotaMetric holds perday or per_day, in any
                    // case, makes the whole 429 daily, even when a RetryInfo is also present.
                    if (quotaIds.any { q -> isDayLimit(q["quotaId"]?.jsonPrimitive?.contentOrNull) || isDayLimit(q["quotaMetric"]?.jsonPrimitive?.contentOrNull) }) {
                        Limit.Daily
                    } else {
                        val retry = items.firstOrNull { d -> (d["@type"]?.jsonPrimitive?.contentOrNull ?: "").endsWith("RetryInfo") }
                        // retryDelay is a duration string such as "17.3s": the s is removed and
                        // 17.3 rounds up to 18 seconds. A value that won't parse leaves seconds
                        // null, so 60 is used.
                        val seconds = retry?.get("retryDelay")?.jsonPrimitive?.contentOrNull
                            ?.removeSuffix("s")?.toDoubleOrNull()?.let { s -> Math.ceil(s).toLong().coerceAtLeast(1L) }
                        Limit.Minute(seconds ?: 60L)
                    }
                } ?: run {
                    // Without a details array, the raw body is searched for the same per-day
                    // markers, and anything else counts as a 60-second minute limit.
                    if (isDayLimit(text)) Limit.Daily else Limit.Minute(60)
                }
                when (limit) {
                    is Limit.Daily -> {
                        Log.i("Galrator", "Gemini $model: free daily limit reached, trying the next model")
                        // Used up until the next midnight Pacific.
                        val now = System.currentTimeMillis()
                        // The free daily limit resets at Pacific midnight, so at 23:30 Pacific the
                        // model is blocked for about half an hour.
                        val la = ZoneId.of("America/Los_Angeles")
                        // Taking the local date, adding a day and asking for its start gives the
                        // real next midnight even across a daylight-saving change, when a day
                        // isn't 24 hours.
                        val midnight = Instant.ofEpochMilli(now).atZone(la).toLocalDate().plusDays(1)
                            .atStartOfDay(la).toInstant().toEpochMilli()
                        // The reset is recorded before throwing, so later answer calls with this
                        // key skip the model without sending a request.
                        usedUp[model] = midnight
                        throw DailyLimit(midnight)
                    }
                    is Limit.Minute -> {
                        // Out of retries on a limit that isn't letting up:
                        // report it, don't wait forever.
                        if (attempt > 6) throw error(code, text, model)
                        // A 2-second RetryInfo still waits 5 seconds, the 60-second default waits
                        // 60, and anything above 300 seconds is cut to 300.
                        delay(limit.seconds.coerceIn(5L, 300L) * 1000)
                    }
                }
                continue
            }
            // A 404 means the model is gone; the chain moves on to the next one.
            if (code == 404) throw Gone("Gemini model $model isn't available.")
            // 400 names the field it rejected. The same request with that
            // field removed, at this same model, is worth sending once more.
            if (code == 400 && wantThinking && text.lowercase(Locale.ROOT).contains("thinking")) { wantThinking = false; continue }
            // Thinking is checked first, so a 400 that mentions both fields drops only thinking,
            // and a second 400 can then drop the schema.
            if (code == 400 && wantSchema && text.lowercase(Locale.ROOT).contains("schema")) { wantSchema = false; continue }
            // Server errors back off 5, 10 then 15 seconds as attempt grows. Earlier minute-limit
            // retries raise attempt too, which leaves fewer of these retries.
            if (code >= 500 && attempt <= 3) { delay(attempt * 5_000L); continue }
            // Any other status, or a retry count that has run out, ends this model with a readable
            // error.
            throw error(code, text, model)
        }
    }

    /** Whether [text] names a per-day quota. */
    private fun isDayLimit(text: String?) = text != null && (text.contains("perday", true) || text.contains("per_day", true))

    /**
     * Takes the API's error.message when the body is JSON, else the body's first 200 characters.
     * && binds tighter than ||, so any 401, or a 400 whose message holds "API key", reads as a
     * rejected key. The model is left out of the text when null, as in the model listing.
     */
    fun error(code: Int, body: String, model: String?): IOException {
        val message = runCatching { Json.parseToJsonElement(body).jsonObject["error"]?.jsonObject?.get("message")?.jsonPrimitive?.contentOrNull }
            .getOrNull() ?: body.take(200)
        return IOException(when {
            code == 400 && "API key" in message || code == 401 -> "Google didn't accept the Gemini key. Check it in Settings."
            code == 403 -> "This Gemini key isn't allowed to do that: $message"
            code == 429 -> "Gemini's free tier is busy. CompactCast will try again."
            else -> "Gemini error $code${if (model == null) "" else " ($model)"}: $message"
        })
    }

    /**
     * [regex]'s version family out of [ids], newest version first. Versions
     * below 3 and [NOT_THEMSELVES] are left out.
     */
    private fun family(ids: Collection<String>, regex: Regex): List<String> =
        ids.distinct()
            .mapNotNull { id -> regex.matchEntire(id)?.let { Triple(id, it.groupValues[1].toInt(), it.groupValues[2].toIntOrNull() ?: 0) } }
            .filter { (id, major, _) -> major >= 3 && id !in NOT_THEMSELVES }
            .sortedWith(compareByDescending<Triple<String, Int, Int>> { it.second }.thenByDescending { it.third })
            .map { it.first }

    /**
     * Flash ids at version 3 or above, newest first; gemini-3.6-flash and gemini-3-flash order as
     * 3.6 then 3. The built-in chain is used only when none match.
     */
    private fun chain(ids: Collection<String>) = family(ids, FLASH).ifEmpty { BUILT_IN_EDIT }
    /**
     * The same for flash-lite, used by both quick and speakers.
     */
    internal fun quickModels(ids: Collection<String>) = family(ids, FLASH_LITE).ifEmpty { BUILT_IN_QUICK }

    /**
     * A null body makes this a GET. The key travels in the x-goog-api-key header rather than the
     * URL, and the connect timeout is fixed at 30 seconds.
     */
    private fun request(url: String, key: String, readTimeout: Int, body: String?): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 30_000
        connection.readTimeout = readTimeout
        connection.setRequestProperty("x-goog-api-key", key)
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            // use closes the output stream after the whole body is written, before the response is
            // read.
            connection.outputStream.use { it.write(body.encodeToByteArray()) }
        }
        val code = connection.responseCode
        // Non-2xx bodies come from errorStream, which can be null; orEmpty turns that into an
        // empty string.
        return code to (if (code in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
    }

    /** The model isn't available to this key. */
    class Gone(message: String) : IOException(message)
    /** A free daily limit is used up until this epoch ms. */
    class DailyLimit(val until: Long) : IOException()

    /**
     * Runs the AIEditor prompt over the flash chain with the schema, medium thinking and a 600,000
     * ms (10 minute) read timeout. AIEditor.parse gets the episode's duration together with the
     * answer text.
     */
    suspend fun edit(request: EditRequest, key: String): Pair<EditResult, String> {
        val chain = chain(ids(key))
        val system = EDIT_SYSTEM + AIEditor.jsonShape
        val prompt = AIEditor.userPrompt(request)
        val (text, model) = answer(key, chain, system, prompt, AIEditor.schema, "medium", 600_000)
        lastEditModel = model
        return AIEditor.parse(text, request.duration) to model
    }

    /**
     * pageSize=200 asks for up to 200 models, and ids reads the one page returned.
     */
    private const val MODELS_URL = "https://generativelanguage.googleapis.com/v1beta/models?pageSize=200"

    /** A usable model id list, never thrown: a listing hiccup degrades to the models already loaded. */
    suspend fun ids(key: String): List<String> {
        val now = System.currentTimeMillis()
        // Fast path: a non-empty in-memory list under a day old, unless a 404 has marked the list
        // stale.
        if (!stale && models.value.isNotEmpty() && now - loadedAt < 86_400_000) return models.value.map { it.id }
        if (!stale) {
            // A missing or unreadable file yields null and falls through to the API; a stale list
            // skips the file as well.
            val saved = runCatching { File(GalratorApp.lib.dir, "gemini-models.json").readText().let { Json.decodeFromString(Saved.serializer(), it) } }.getOrNull()
            if (saved != null && now - saved.at < 86_400_000 && saved.models.isNotEmpty()) {
                // loadedAt takes the file's time, not now, so a list saved 20 hours earlier is
                // trusted for only 4 more hours.
                models.value = saved.models.map { Model(it.first, it.second) }; loadedAt = saved.at
                return models.value.map { it.id }
            }
        }
        // Any failure, including a non-2xx listing, is caught and answered with the list already
        // loaded, which may be empty; chain and quickModels then use their built-in ids.
        return runCatching { loadModels(key) }.getOrElse { models.value.map { it.id } }
    }

    /**
     * Lists the key's models from the API into [models] and the saved file. Unlike ids it throws:
     * a refused key or any other non-2xx listing fails with error's text, which makes it the key
     * check.
     */
    suspend fun loadModels(key: String): List<String> =
            withContext(Dispatchers.IO) {
                val (code, body) = request(MODELS_URL, key, 30_000, null)
                if (code !in 200..299) throw error(code, body, null)
                // Only the `models` field is authoritative. A shape drift must
                // not erase a loaded model menu.
                Json.parseToJsonElement(body).jsonObject["models"]?.jsonArray?.mapNotNull { item ->
                    val o = item.jsonObject
                    // Names arrive as models/<id>; an entry without a name is skipped.
                    val id = o["name"]?.jsonPrimitive?.contentOrNull?.removePrefix("models/") ?: return@mapNotNull null
                    val methods = o["supportedGenerationMethods"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
                    // Only gemini ids that support generateContent are kept, so models that can't
                    // generate never reach a chain.
                    if ("generateContent" !in methods || !id.startsWith("gemini")) return@mapNotNull null
                    Model(id, o["displayName"]?.jsonPrimitive?.contentOrNull ?: id)
                }?.also {
                    // These are set only when the body has a models array. stale is cleared only
                    // here, so after a 404 every call asks the API until a listing succeeds.
                    models.value = it; loadedAt = System.currentTimeMillis(); stale = false
                    // The disk copy is best effort: a failed write still returns the new list.
                    runCatching { File(GalratorApp.lib.dir, "gemini-models.json").writeText(Json.encodeToString(Saved.serializer(), Saved(loadedAt, it.map { m -> m.id to m.name }))) }
                } ?: models.value
            }.map { it.id }

    /** A quick single answer from the flash-lite chain. */
    suspend fun quick(system: String, prompt: String, key: String): String {
        // Sends no schema and no thinking setting, with a 90,000 ms read timeout; only the text is
        // returned, not the model that answered.
        val chain = quickModels(ids(key))
        return answer(key, chain, system, prompt, null, null, timeoutMs = 90_000).first
    }

    /**
     * Works out who speaks in the numbered transcript [lines] and names the
     * voices the episode names. Uses the lite chain, same as [quick].
     */
    suspend fun speakers(showName: String, episodeTitle: String, episodeSummary: String, lines: List<Line>, key: String): SpeakersResult {
        val chain = quickModels(ids(key))
        val prompt = AIEditor.speakersPrompt(showName, episodeTitle, episodeSummary, lines)
        // Uses the schema, leaves thinking at the model's default and allows 300,000 ms for long
        // transcripts. AIEditor.parseSpeakers gets the original lines along with the answer.
        return answer(key, chain, SPEAKERS_SYSTEM + AIEditor.speakersShape, prompt, AIEditor.speakersSchema, null, timeoutMs = 300_000).first
            .let { AIEditor.parseSpeakers(it, lines) }
    }

    /**
     * Walks [chain] in order, skipping models whose daily limit is used up,
     * and moves on at a daily limit or a 404. Fails with the soonest reset
     * when every model is out of its daily limit, else with the last 404,
     * or when the chain was empty to begin with.
     */
    private suspend fun answer(
        key: String, chain: List<String>, system: String, prompt: String, schema: JsonObject?, thinking: String?, timeoutMs: Int,
    ): Pair<String, String> = withContext(Dispatchers.IO) {
        // Learned limits belong to one key; a different key starts with a
        // clean slate.
        if (key.hashCode() != usedUpKey) { usedUp.clear(); usedUpKey = key.hashCode() }
        // The earliest reset among used-up models, counting blocks from earlier calls and daily
        // limits hit during this one.
        var untilSoonest: Long? = null
        var gone: IOException? = null
        for (model in chain) {
            ensureActive()
            val until = usedUp[model]
            // A model still inside its block is skipped without a request, but its reset time
            // still counts toward the soonest one.
            if (until != null && until > System.currentTimeMillis()) { untilSoonest = minOf(untilSoonest ?: until, until); continue }
            // A block whose time has passed is removed, so the model is tried again.
            usedUp.remove(model)
            // A Gone marks the list stale so the next ids call lists models again. Any other
            // IOException, such as running out of minute-limit retries, stops the walk and reaches
            // the caller.
            try {
                // The first model that answers ends the walk, and its id is returned with the
                // text.
                return@withContext generate(model, system, prompt, key, schema, thinking, timeoutMs) to model
            } catch (limit: DailyLimit) { untilSoonest = minOf(untilSoonest ?: limit.until, limit.until) }
            catch (problem: Gone) { gone = problem; stale = true }
        }
        // A daily limit outranks a 404: if one model was used up and another gone, the caller gets
        // DailyLimit with the soonest reset. The plain IOException comes only when nothing was
        // tried or skipped.
        throw untilSoonest?.let { DailyLimit(it) } ?: gone ?: IOException("No Gemini model is available to this key.")
    }

}
