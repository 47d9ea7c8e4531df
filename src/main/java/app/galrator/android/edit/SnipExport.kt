/*
 * Sends podcast snips to three destinations: Notion pages, Readwise highlights, or a Markdown note
 * in a chosen Obsidian folder. Connection details live in the app settings, and the connect
 * functions write them there only after the service or folder has been checked or set up. The send
 * functions read those settings back and fail with an IOException whose message tells the user
 * what to do. Every network call goes through notion and http, which return the status and body;
 * problem turns a failed response into a readable error. The suspend entry points move this
 * blocking work onto the IO dispatcher.
 */
package app.galrator.android.edit

import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import app.galrator.android.GalratorApp
import app.galrator.android.format
import app.galrator.android.model.Snip
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Sends snips to Notion, Readwise, and Obsidian. Notion connects with an
 * integration token, Readwise with an access token, and Obsidian with a
 * user-chosen folder on-device.
 *
 * Notion and Readwise sends perform direct HTTPS calls. Obsidian writes into
 * the user's chosen vault folder.
 */
object SnipExport {
    fun isConnected(t: Tool): Boolean {
        // Notion counts as connected only when both the key and the database id are set, so a key
        // saved without a database does not count.
        val s = GalratorApp.app.settings.v
        return when (t) {
            Tool.Notion -> s.notionKey.isNotBlank() && s.notionDatabase.isNotBlank()
            Tool.Readwise -> s.readwiseKey.isNotBlank()
            Tool.Obsidian -> s.obsidianFolder.isNotBlank()
        }
    }

    /** Tools that are connected. */
    fun connected(): List<Tool> = Tool.entries.filter { isConnected(it) }

    /** Label for a connected tool, or null when it isn't connected. */
    fun detail(t: Tool): String? {
        val s = GalratorApp.app.settings.v
        val name = when (t) {
            Tool.Notion -> s.notionDatabaseName.ifBlank { null }
            Tool.Readwise -> if (isConnected(t)) "Connected" else null
            Tool.Obsidian -> s.obsidianFolderName.ifBlank { null }
        }
        // The label is dropped unless the tool is connected, so a leftover name from an earlier
        // setup is never shown.
        return name?.takeIf { isConnected(t) }
    }

    /** User picked an Obsidian vault folder; keep persistable access and save a label. */
    fun connectObsidian(tree: Uri) {
        val ctx = GalratorApp.app
        // The grant is made persistable so writeObsidian can still open the folder after an app
        // restart.
        ctx.contentResolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        val docId = Uri.decode(DocumentsContract.getTreeDocumentId(tree))
        // For a document id such as "primary:Podcasts/Vault", the label becomes "Podcasts/Vault".
        // An id with no colon is used whole, and a blank result falls back to "Folder".
        val name = docId.substringAfter(':', docId).ifBlank { "Folder" }
        ctx.settings.update { v -> v.copy(obsidianFolder = tree.toString(), obsidianFolderName = name) }
    }

    /** Send [s] (and its episode snips, for Obsidian's note) to [t]. */
    suspend fun send(t: Tool, s: Snip, episodeSnips: List<Snip>) = withContext(Dispatchers.IO) {
        when (t) {
            Tool.Notion -> sendNotion(s)
            Tool.Readwise -> sendReadwise(s)
            // Obsidian writes one note per episode, so the whole episode's snips go out. An empty
            // list becomes just this snip, which keeps writeObsidian and markdown from calling
            // first() on an empty list.
            Tool.Obsidian -> writeObsidian(episodeSnips.ifEmpty { listOf(s) })
        }
    }

    /** Find the shared Snips database in Notion, or create one on the first shared page. */
    suspend fun connectNotion(key: String): String = withContext(Dispatchers.IO) {
        val k = key.trim()
        // Prefer a shared database titled with one of the Snips names.
        val search = notion(
            "search", buildJsonObject {
                put("query", "Snips")
                put("filter", buildJsonObject { put("property", "object"); put("value", "database") })
            }, k,
        )
        val results = search["results"] as? JsonArray
        // Picks the first shared database whose plain title exactly matches one of the recognised
        // names. A partial match such as "My Snips" is not used.
        val existing = results?.map { it.jsonObject }?.firstOrNull { o ->
            SNIPS_DATABASES.any { plain(o["title"]) == it }
        }
        val db: Pair<String, String> = if (existing != null) {
            existing["id"]!!.jsonPrimitive.content to plain(existing["title"])
        } else {
            // Nothing named “Snips” is shared yet — create one on a page the integration can see.
            val search = notion(
                "search",
                buildJsonObject {
                    put("filter", buildJsonObject { put("property", "object"); put("value", "page") })
                    put("page_size", 10)
                },
                k,
            )
            // Only the first of up to ten shared pages is used as the parent. Having no pages at
            // all throws before any settings change.
            val page = (search["results"] as? JsonArray)?.firstOrNull()?.jsonObject
                ?: throw IOException(
                    "No pages are shared with this connection yet. In Notion, open a page, choose ••• › Connections and add it, then try again.",
                )
            // The page title is found by scanning its properties for the one of type "title". If
            // it is missing or blank, the text "your page" is used, so the label reads like
            // "<first name> in your page".
            val title = (page["properties"] as? JsonObject)?.values
                ?.map { it.jsonObject }?.firstOrNull { it["type"]?.jsonPrimitive?.content == "title" }
                ?.let { t -> plain(t["title"]).takeIf(String::isNotBlank) } ?: "your page"
            val created = notion("databases", buildJsonObject {
                put("parent", buildJsonObject { put("type", "page_id"); put("page_id", page["id"]!!.jsonPrimitive.content) })
                put("title", buildJsonArray { add(buildJsonObject { put("type", "text"); put("text", buildJsonObject { put("content", SNIPS_DATABASES.first()) }) }) })
                put("properties", buildJsonObject { put("Title", buildJsonObject { put("title", buildJsonObject {}) }) })
            }, k)
            created["id"]!!.jsonPrimitive.content to "${SNIPS_DATABASES.first()} in $title"
        }
        val (dbId, dbName) = db
        // Settings are written only after a database was found or created, so any failure above
        // leaves the earlier connection untouched.
        GalratorApp.app.settings.update { it.copy(notionKey = k, notionDatabase = dbId, notionDatabaseName = dbName) }
        dbName
    }

    suspend fun connectReadwise(token: String): Unit = withContext(Dispatchers.IO) {
        val k = token.trim()
        val code = http(
            "https://readwise.io/api/v2/auth/", "GET",
            mapOf("Authorization" to "Token $k"), null,
        ).first
        // Only an exact 204 counts as a valid token. Any other status, including other 2xx codes,
        // throws, and the token is not saved.
        if (code != 204) throw IOException("Readwise didn't accept that token.")
        GalratorApp.app.settings.update { it.copy(readwiseKey = k) }
    }

    private fun sendNotion(snip: Snip) {
        val s = GalratorApp.app.settings.v
        if (s.notionDatabase.isBlank()) throw IOException("Connect Notion in Settings › Snips.")
        // One row per snip.
        notion("pages", buildJsonObject {
            put("parent", buildJsonObject { put("database_id", s.notionDatabase) })
            put("properties", buildJsonObject {
                put("Title", buildJsonObject {
                    put("title", buildJsonArray {
                        add(buildJsonObject {
                            put("type", "text")
                            put("text", buildJsonObject { put("content", snip.title) })
                        })
                    })
                })
                // Only the first tag is sent, as a single select value; a snip with no tags gets
                // no Tags property.
                snip.tags.firstOrNull()?.let {
                    put("Tags", buildJsonObject { put("select", buildJsonObject { put("name", it) }) })
                }
            })
            put("children", buildJsonArray {
                if (snip.quote.isNotBlank()) add(buildJsonObject {
                    put("object", "block"); put("type", "quote")
                    put("quote", sendNotionText(snip.quote))
                })
                if (snip.summary.isNotBlank()) add(buildJsonObject {
                    put("object", "block"); put("type", "paragraph")
                    put("paragraph", sendNotionText(snip.summary))
                })
                // This source line (show, episode, start time) is always added, so a snip with a
                // blank quote and summary still creates a page with one block.
                add(buildJsonObject {
                    put("object", "block"); put("type", "paragraph")
                    put("paragraph", sendNotionText("${snip.showTitle} · ${snip.episodeTitle} · ${format(snip.start)}"))
                })
            })
        }, GalratorApp.app.settings.v.notionKey)
    }

    // Database titles recognised as the Snips database; the first one names new databases.

    private val SNIPS_DATABASES = listOf(
        "CompactCast Snips",
        "Compact Casts Snips",
        "Compactcast Snips",
        "Seashell Snips",
        "Galrator Snips",
    )

    private fun sendReadwise(snip: Snip) {
        val s = GalratorApp.app.settings.v
        if (s.readwiseKey.isBlank()) throw IOException("Connect Readwise in Settings › Snips.")
        val (code, text) = http(
            "https://readwise.io/api/v2/highlights/", "POST",
            mapOf("Authorization" to "Token ${s.readwiseKey}"),
            buildJsonObject {
                put("highlights", buildJsonArray { add(buildJsonObject {
                    // A blank quote falls back to the summary, so the highlight text comes from
                    // whichever of the two is filled in.
                    put("text", snip.quote.ifBlank { snip.summary })
                    put("title", snip.episodeTitle)
                    put("note", snip.title)
                    put("image_url", snip.imageUrl)
                    put("source_url", snip.episodeUrl)
                    put("highlighted_at", iso(snip.createdAt))
                    put("category", "podcasts")
                }) })
            },
        )
        // Any non-2xx status becomes an IOException carrying the service's own message where one
        // can be parsed.
        if (code !in 200..299) throw problem(code, "Readwise", text)
    }

    private fun writeObsidian(snips: List<Snip>) {
        val folder = GalratorApp.app.settings.v.obsidianFolder
        if (folder.isBlank()) throw IOException("Choose an Obsidian folder in Settings › Snips.")
        val tree = Uri.parse(folder)
        val ctx = GalratorApp.app
        val head = snips.first()
        // The root document of the picked tree is the parent that new notes are created under.
        val tree1 = DocumentsContract.buildDocumentUriUsingTree(
            tree,
            DocumentsContract.getTreeDocumentId(tree),
        )
        // Characters that cannot appear in file or note names become spaces, so "A/B - Ep: 1"
        // turns into "A B - Ep  1". The result is trimmed and cut to 150 characters.
        val safe = "${head.showTitle} - ${head.episodeTitle}".replace(Regex("""[/\\:*?"<>|#^\[\]]"""), " ").trim().take(150)
        val fileName = "$safe.md"
        // Lists the folder's direct children to reuse a note with the same name, so sending again
        // rewrites the episode's note instead of adding a copy.
        val file = ctx.contentResolver.query(
            DocumentsContract.buildChildDocumentsUriUsingTree(
                tree,
                DocumentsContract.getTreeDocumentId(tree),
            ),
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { c ->
            var match: Uri? = null
            // Column 0 is the document id and column 1 the display name, following the projection
            // order above.
            while (c.moveToNext()) if (c.getString(1) == fileName) {
                match = DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0))
                break
            }
            match
        }

        val uri = file ?: DocumentsContract.createDocument(
            ctx.contentResolver,
            tree1,
            "application/octet-stream",
            fileName,
        ) ?: throw IOException("Couldn't create the note in the Obsidian folder.")
        // Mode "wt" truncates the file, so a shorter rewrite leaves no tail of the old note
        // behind.
        val os = ctx.contentResolver.openOutputStream(uri, "wt") ?: throw IOException("Couldn't write the note.")
        os.use { it.write(markdown(snips).toByteArray(Charsets.UTF_8)) }
    }

    /**
     * Builds YAML front matter, the episode heading and the show name from the first snip. Then it
     * adds one section per snip with an optional blockquote and summary.
     */
    fun markdown(snips: List<Snip>): String {
        val s = snips.first()
        return buildString {
            append("---\nshow: ${yaml(s.showTitle)}\nepisode: ${yaml(s.episodeTitle)}\nsource: CompactCast\n---\n\n")
            append("# ${s.episodeTitle}\n")
            append("\n*${s.showTitle}*\n")
            // Sorting by start time keeps sections in playback order whatever order the caller
            // passes.
            snips.sortedBy { it.start }.forEach { snip ->
                append("\n## ${snip.title} (${format(snip.start)})\n\n")
                if (snip.quote.isNotBlank()) append("> ${snip.quote}\n\n")
                if (snip.summary.isNotBlank()) append("${snip.summary}\n")
            }
        }
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled
     * again. He said "hi" becomes "He said \"hi\"", and newlines become spaces to keep the value
     * on one line.
     */
    private fun yaml(s: String) = "\"${s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")}\""

    /**
     * Posts the body to the given API path with the bearer token and a fixed API version header.
     * It returns the parsed JSON object and throws on a blank token or a non-2xx status.
     */
    fun notion(path: String, body: JsonObject, token: String): JsonObject {
        if (token.isBlank()) throw IOException("Connect Notion in Settings › Snips.")
        val (code, text) = http(
            "https://api.notion.com/v1/$path", "POST",
            mapOf("Authorization" to "Bearer $token", "Notion-Version" to "2022-06-28"),
            body,
        )
        if (code !in 200..299) throw problem(code, "Notion", text)
        return Json.parseToJsonElement(text).jsonObject
    }

    fun problem(code: Int, service: String, text: String): IOException {
        // The detail comes from a top-level "message", then "error.message", and finally the first
        // 200 characters of the raw body when the body is not JSON or has neither field.
        val data = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull()
        val detail = data?.get("message")?.jsonPrimitive?.content
            ?: (data?.get("error") as? JsonObject)?.get("message")?.jsonPrimitive?.content
            ?: text.take(200)
        return IOException("$service $code: $detail")
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between IO
     * threads; the time is written in UTC with a literal Z.
     */
    fun iso(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))
fun http(url: String, method: String, headers: Map<String, String>, body: JsonObject?): Pair<Int, String> {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = method
    // Waits up to 30 seconds to connect and 60 seconds for each read before the call fails with an
    // exception.
    conn.connectTimeout = 30_000
    conn.readTimeout = 60_000
    headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        // The body is written before responseCode is read, because reading the code sends the
        // request and waits for the reply.
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    }
    val code = conn.responseCode
    // Error statuses are read from errorStream. If that stream is null, the text is an empty
    // string rather than an exception.
    val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
    return code to text
}
/**
 * Joins the plain_text of each rich-text item in a title array. A missing or non-array element
 * gives an empty string, so it never matches a database name.
 */
private fun plain(element: JsonElement?) = (element as? JsonArray)?.joinToString("") { value ->
    value.jsonObject["plain_text"]?.jsonPrimitive?.content.orEmpty()
}.orEmpty()

private fun sendNotionText(value: String) = buildJsonObject {
    putJsonArray("rich_text") {
        add(buildJsonObject {
            put("type", "text")
            // Text longer than 2000 characters is cut, so a 2500-character summary sends only its
            // first 2000.
            put("text", buildJsonObject { put("content", value.take(2000)) })
        })
    }
}
}
