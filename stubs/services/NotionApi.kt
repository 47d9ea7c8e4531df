/*
 * Stand-in for Notion's API (api.notion.com/v1): each integration token in [workspaces] has its own
 * workspace of shared pages and databases, kept in memory. POST /v1/search lists its databases or
 * pages (by object filter and title query), /v1/databases makes a database under a shared page,
 * /v1/pages adds a page to a database. As Notion does, it refuses an unknown bearer token (401), a
 * missing Notion-Version header (400) and a property the database doesn't have (400).
 */
package app.galrator.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Each request is matched by bearer token to one Workspace, then checked for a version header and
 * for POST, then routed by path; search, database creation and page creation all read or grow that
 * one workspace.
 */
class NotionApi : HttpStub() {
    class Database(val id: String, val title: String, val properties: JsonObject)

    /** A page: its parent (a page or database id, or null for the workspace), title, properties and blocks. */
    class Page(val id: String, val parent: String?, val title: String, val properties: JsonObject, val children: JsonArray)

    /** What one integration can see. */
    class Workspace {
        val pages: MutableList<Page> = java.util.concurrent.CopyOnWriteArrayList()
        val databases: MutableList<Database> = java.util.concurrent.CopyOnWriteArrayList()

        /** Shares a top-level page titled [title] with the integration. */
        fun share(title: String) = Page(UUID.randomUUID().toString(), null, title, titleProperty(title), JsonArray(emptyList())).also { pages += it }
    }

    val workspaces: MutableMap<String, Workspace> = ConcurrentHashMap()

    override fun handle(ex: HttpExchange) {
        val space = workspaces[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return send(ex, 401, error(401, "unauthorized", "API token is invalid."))
        if (ex.requestHeaders.getFirst("Notion-Version").isNullOrBlank()) {
            return send(ex, 400, error(400, "missing_version", "Notion-Version header failed validation: Notion-Version header should be defined."))
        }
        // Any method but POST gets 405 here, so nothing can be read back or updated by id, unlike
        // Notion, which serves GET and PATCH on pages and databases.
        if (ex.requestMethod != "POST") return send(ex, 405, error(405, "invalid_request", "Unsupported request method."))
        val body = Json.parseToJsonElement(String(body(ex))).jsonObject
        when (ex.requestURI.path) {
            "/v1/search" -> {
                val kind = (body["filter"] as? JsonObject)?.get("value")?.jsonPrimitive?.contentOrNull
                val query = body["query"]?.jsonPrimitive?.contentOrNull.orEmpty().lowercase()
                val found = (if (kind != "page") space.databases.map { it.title to database(it) } else emptyList()) +
                    (if (kind != "database") space.pages.map { it.title to page(it) } else emptyList())
                val size = body["page_size"]?.jsonPrimitive?.contentOrNull?.toInt() ?: 100
                send(ex, 200, buildJsonObject {
                    put("object", "list")
                    put("results", JsonArray(found.filter { query in it.first.lowercase() }.take(size).map { it.second }))
                    // has_more is always false and no next_cursor is sent, so results past
                    // page_size are dropped, unlike Notion, which pages through them.
                    put("has_more", false)
                }.toString())
            }
            "/v1/databases" -> {
                val parent = body["parent"]?.jsonObject?.get("page_id")?.jsonPrimitive?.contentOrNull
                if (space.pages.none { it.id == parent }) return send(ex, 404, error(404, "object_not_found", "Could not find page with ID: $parent."))
                val properties = body["properties"]?.jsonObject ?: JsonObject(emptyMap())
                if (properties.values.count { "title" in it.jsonObject } != 1) {
                    return send(ex, 400, error(400, "validation_error", "A database needs exactly one title property."))
                }
                val db = Database(UUID.randomUUID().toString(), text(body["title"]), properties)
                space.databases += db
                send(ex, 200, database(db).toString())
            }
            "/v1/pages" -> {
                // Only a database parent is accepted here, unlike Notion, which also makes pages
                // under a page_id parent.
                val parent = body["parent"]?.jsonObject?.get("database_id")?.jsonPrimitive?.contentOrNull
                val db = space.databases.firstOrNull { it.id == parent }
                    ?: return send(ex, 404, error(404, "object_not_found", "Could not find database with ID: $parent."))
                val properties = body["properties"]?.jsonObject ?: JsonObject(emptyMap())
                properties.forEach { (name, value) ->
                    val type = db.properties[name]?.jsonObject?.keys?.firstOrNull()
                        ?: return send(ex, 400, error(400, "validation_error", "$name is not a property that exists."))
                    // A value passes when it has a key named after the property's type, and its
                    // contents are not checked, unlike Notion.
                    if (type !in value.jsonObject) return send(ex, 400, error(400, "validation_error", "$name is expected to be $type."))
                }
                val titleName = db.properties.entries.first { "title" in it.value.jsonObject }.key
                val made = Page(UUID.randomUUID().toString(), db.id, text(properties[titleName]?.jsonObject?.get("title")), properties, body["children"]?.jsonArray ?: JsonArray(emptyList()))
                space.pages += made
                send(ex, 200, page(made).toString())
            }
            else -> send(ex, 400, error(400, "invalid_request_url", "Invalid request URL."))
        }
    }

    /** The plain text of the pages [space] has in the database titled [database]: title, then each block's text. */
    fun rows(space: Workspace, database: String): List<List<String>> {
        val db = space.databases.firstOrNull { it.title == database } ?: return emptyList()
        return space.pages.filter { it.parent == db.id }.map { p ->
            listOf(p.title) + p.children.map { block -> block.jsonObject.let { text(it[it["type"]!!.jsonPrimitive.content]?.jsonObject?.get("rich_text")) } }
        }
    }

    private fun database(db: Database) = buildJsonObject {
        put("object", "database"); put("id", db.id)
        put("title", richText(db.title)); put("properties", db.properties)
    }

    private fun page(p: Page) = buildJsonObject {
        put("object", "page"); put("id", p.id)
        put("parent", buildJsonObject { if (p.parent == null) put("type", "workspace") else { put("type", "database_id"); put("database_id", p.parent) } })
        put("properties", p.properties)
    }

    private fun error(status: Int, code: String, message: String) =
        buildJsonObject { put("object", "error"); put("status", status); put("code", code); put("message", message) }.toString()

    companion object {
        /** The text of a rich-text array as sent (text.content) or as answered (plain_text). */
        fun text(element: kotlinx.serialization.json.JsonElement?): String = (element as? JsonArray)?.joinToString("") {
            val o = it.jsonObject
            o["plain_text"]?.jsonPrimitive?.contentOrNull ?: o["text"]?.jsonObject?.get("content")?.jsonPrimitive?.contentOrNull.orEmpty()
        }.orEmpty()

        fun richText(value: String) = buildJsonArray {
            add(buildJsonObject { put("type", "text"); put("text", buildJsonObject { put("content", value) }); put("plain_text", value) })
        }

        fun titleProperty(value: String) = buildJsonObject { put("title", buildJsonObject { put("type", "title"); put("title", richText(value)) }) }
    }
}
