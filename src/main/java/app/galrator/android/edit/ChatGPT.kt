/*
 * Signs a user in with their ChatGPT account through an OAuth code exchange, keeps the resulting
 * session in memory and on disk, and lists the chat models the plan offers. start makes a Pending
 * sign-in and the authorize URL to open; finish checks the callback against that Pending, trades
 * the code through tokenRequest, validates the result in makeSession, saves it through store and
 * then calls loadModels. Later callers go through
 * accessToken, which returns the cached token or refreshes it under refreshLock and stores the
 * replacement. The session and models state flows are the shared state that callers observe, and
 * within this code store is the only writer of session.
 */
package app.galrator.android.edit

import android.net.Uri
import android.util.Base64
import app.galrator.android.GalratorApp
import app.galrator.android.model.Library
import app.galrator.android.model.Sealed
import app.galrator.android.writeWhole
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** "Use your ChatGPT plan" without an OpenAI API key. */
object ChatGPT {

    /**
     * Written and read by ChatGPTSessionSerializer, which requires every field except email; a
     * refresh builds a whole new value rather than changing this one.
     */
    @Serializable(with = ChatGPTSessionSerializer::class)
    data class Session(
        /** The OAuth client the tokens were issued to; kept across refreshes. */
        val clientId: String,
        val accessToken: String,
        /** Stored sealed. Kept from the previous session when a refresh doesn't return a new one. */
        val refreshToken: String,
        /** Epoch millis; refreshed when the token is within two minutes of it. */
        val expiresAt: Long,
        val scope: String,
        val email: String? = null,
    )

    /**
     * A listed chat model; loadModels sets name to slug when the listing gives no display name.
     */
    data class Model(val slug: String, val name: String)

    /**
     * Values made before a sign-in starts and checked when it ends: finish sends verifier as
     * code_verifier, and makeSession compares nonce to the ID token's nonce claim.
     */
    data class Pending(
        val verifier: String,
        val nonce: String,
        /** Confirm the callback belongs to this sign-in, not a stale one. */
        val state: String,
        /** A client id already known for this sign-in, if any. */
        val clientId: String? = null,
    )

    /**
     * Null when signed out; in this code only store sets it, so memory and the saved file stay in
     * step.
     */
    val session = MutableStateFlow<Session?>(null)
    /**
     * Replaced as a whole by loadModels, and left as is when the listing request fails or has no
     * models array.
     */
    val models = MutableStateFlow<List<Model>>(emptyList())

    /** Serializes token refreshes so concurrent callers don't rotate the same refresh token twice. */
    private val refreshLock = Mutex()

    /**
     * Recomputed on each access from the library directory; store writes it and deletes it.
     */
    val file: File
        get() = File(GalratorApp.app.lib.dir, "chatgpt-auth.json")

    /** Whether OpenAI granted the scope that allows using the ChatGPT plan here. */
    fun planAllowed(session: Session?) =
        session?.scope?.split(" ")?.contains("chatgpt.tokens.use.direct") == true

    /** URL-safe, unpadded Base64 of [size] secure random bytes. */
    fun random(size: Int): String {
        val bytes = ByteArray(size)
        SecureRandom().nextBytes(bytes)
        // URL_SAFE and NO_PADDING make the text usable as-is in query strings; for example, 32
        // bytes give 43 characters.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    /**
     * Starts a sign-in: a new Pending (state, nonce and PKCE verifier) and the authorize URL to
     * open for it. The redirect is the one finish sends with the code, and the nonce comes back in
     * the ID token. A client id saved by an earlier finish is reused; without one OpenAI registers
     * a client and names it in the callback's client_id.
     */
    fun start(): Pair<Pending, String> {
        val pending = Pending(
            verifier = random(32),
            nonce = random(16),
            state = random(16),
            clientId = GalratorApp.settings.p.getString("chatgptClientId", null),
        )
        // S256: the challenge is the verifier's SHA-256 in the same URL-safe, unpadded Base64.
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(pending.verifier.toByteArray(Charsets.US_ASCII)),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING,
        )
        val query = mapOf(
            "response_type" to "code",
            "client_id" to (pending.clientId ?: "dynamic_agent_client"),
            "redirect_uri" to "http://127.0.0.1:1455/auth/callback",
            "scope" to "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct",
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
            "state" to pending.state,
            "nonce" to pending.nonce,
            "resource" to "https://api.openai.com/v1",
        ).entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        return pending to "https://auth.openai.com/oauth/authorize?$query"
    }

    /** Build a verified session from a token response. Initial grants validate the ID
     *  token fully; refreshes inherit the original grant's binding instead. */
    fun makeSession(response: JsonObject, clientId: String, nonce: String?, base: Session?): Session {
        // Checked first, so a response without an access token fails before any ID-token parsing.
        val accessToken = response["access_token"]?.jsonPrimitive?.contentOrNull
            ?: throw IOException("Sign-in didn't return an access token.")

        // Only the second dot-separated part, the claims payload, is read.
        val parts = response["id_token"]?.jsonPrimitive?.contentOrNull?.split(".")
        val claims = if (parts != null && parts.size >= 2) {
            // Any decode or parse failure leaves claims null instead of throwing; a refresh
            // accepts that, but a first sign-in is rejected just below.
            runCatching {
                val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
                Json.parseToJsonElement(String(payload, Charsets.UTF_8)).jsonObject
            }.getOrNull()
        } else {
            null
        }
        // Only initial grants, where base is null, are validated; a refresh inherits the client id
        // and email from base.
        if (base == null) {
            if (claims == null) throw IOException("Sign-in didn't return an ID token.")
            // `aud` may be a single string or an array of strings.
            val audience = claims["aud"]
            // Each runCatching turns a missing or wrong-shaped aud into false, so the check passes
            // only when the string form or one array entry equals clientId exactly.
            val claimsForUs = runCatching { audience!!.jsonPrimitive.content == clientId }.getOrDefault(false) ||
                runCatching { audience!!.jsonArray.any { it.jsonPrimitive.content == clientId } }.getOrDefault(false)
            val issuer = claims["iss"]?.jsonPrimitive?.content ?: ""
            // Both issuer and audience must match or the whole sign-in is refused.
            if (!issuer.startsWith("https://auth.openai.com") || !claimsForUs) {
                throw IOException("The sign-in token wasn't issued for CompactCast.")
            }
            // A null nonce skips this check; finish always passes the pending nonce.
            if (nonce != null && claims["nonce"]?.jsonPrimitive?.content != nonce) {
                throw IOException("Sign-in check failed.")
            }
        }
        // A missing expires_in is treated as one hour: 3600 s becomes now plus 3,600,000 ms in
        // expiresAt.
        val lifetime = response["expires_in"]?.jsonPrimitive?.longOrNull ?: 3600L
        // Each field prefers the new response, then base, then a default; a refresh without
        // refresh_token keeps the old one, while a first grant without one stores an empty string.
        return Session(
            clientId = clientId,
            accessToken = accessToken,
            refreshToken = response["refresh_token"]?.jsonPrimitive?.contentOrNull ?: base?.refreshToken ?: "",
            expiresAt = System.currentTimeMillis() + lifetime * 1000,
            scope = response["scope"]?.jsonPrimitive?.contentOrNull ?: base?.scope
                ?: "openid profile email offline_access resource.invoke chatgpt.tokens.use.direct",
            email = claims?.get("email")?.jsonPrimitive?.contentOrNull ?: base?.email,
        )
    }

    /** POSTs a form to OpenAI's token endpoint and returns the JSON response. */
    private fun tokenRequest(form: Map<String, String>): JsonObject {
        // Opens a new connection on every call, with 30 s connect and read timeouts.
        val conn = (URL("https://auth.openai.com/api/accounts/oauth/token").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 30000
            readTimeout = 30000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        // The body is URL-encoded key=value pairs joined with &, for example
        // grant_type=refresh_token&refresh_token=…&client_id=….
        conn.outputStream.use { out ->
            val body = form.entries.joinToString("&") {
                "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
            }
            out.write(body.toByteArray(Charsets.UTF_8))
        }

        // The body is read from errorStream on a non-2xx status, so the server's error fields can
        // still be parsed.
        val code = conn.responseCode
        val ok = code in 200..299
        val text = (if (ok) conn.inputStream else conn.errorStream)
            ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
        // A body that isn't JSON falls through to the error handling below instead of throwing.
        val data = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrDefault(JsonObject(emptyMap()))
        if (!ok) {
            // Without an error field the status is used; a 500 with an HTML body gives "ChatGPT
            // sign-in error: http_500", and trim drops the trailing space.
            val reason = data["error"]?.jsonPrimitive?.content ?: "http_${conn.responseCode}"
            val detail = data["error_description"]?.jsonPrimitive?.content ?: ""
            throw IOException("ChatGPT sign-in error: $reason $detail".trim())
        }
        return data
    }

    /** A fresh access token, refreshing if near expiry or when forced. */
    suspend fun accessToken(forceRefresh: Boolean): String = refreshLock.withLock {
        // The lock covers the whole check-and-refresh, so a caller that waited on it sees the
        // session already refreshed and returns that token.
        val current = session.value ?: throw IOException("Sign in with ChatGPT in Settings.")
        // A refresh happens once two minutes or less remain: with 90 s left the token is
        // refreshed, and with 3 min left it is returned as is.
        if (!forceRefresh && current.expiresAt - System.currentTimeMillis() > 120_000) {
            return current.accessToken
        }
        val data = try {
            // The network call runs on the IO dispatcher while the lock stays held.
            withContext(Dispatchers.IO) {
                tokenRequest(
                    mapOf(
                        "grant_type" to "refresh_token",
                        "refresh_token" to current.refreshToken,
                        "client_id" to current.clientId,
                    ),
                )
            }
        } catch (e: IOException) {
            // A rejected refresh token means the user has to sign in again.
            val dead = e.message?.contains("invalid_grant") == true ||
                e.message?.contains("refresh_token") == true
            // Other IO errors, such as timeouts or server errors, propagate and leave the stored
            // session in place.
            if (!dead) throw e
            // Clearing the session also deletes the saved file, so the next call fails with the
            // sign-in prompt.
            store(null)
            throw IOException("Your ChatGPT sign-in expired. Sign in again in Settings.")
        }
        // Passing current as base skips ID-token validation and carries over the refresh token,
        // scope and email when the response omits them.
        val refreshed = makeSession(data, current.clientId, null, current)
        store(refreshed)
        refreshed.accessToken
    }

    fun store(new: Session?) {
        // Memory is updated before the file, so observers see the new value even if the write then
        // throws.
        session.value = new
        if (new == null) {
            file.delete()
        } else {
            // Encoded with Library.json through the custom serializer, then passed through
            // Sealed.seal before writing.
            writeWhole(file, Sealed.seal(Library.json.encodeToString(Session.serializer(), new)))
        }
    }

    /** Redeem the sign-in callback, record the session and load the plan's models. */
    suspend fun finish(pending: Pending, callbackUrl: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Errors thrown here escape as exceptions rather than as a failed Result; the Result
        // returned is the one from loadModels.
        val uri = Uri.parse(callbackUrl)
        // State is checked before anything else, so a callback from an older sign-in is rejected
        // even when it carries an error or a code.
        if (uri.getQueryParameter("state") != pending.state) {
            throw IOException("Sign-in was interrupted. Try again.")
        }
        uri.getQueryParameter("error")?.let {
            throw IOException(if (it == "access_denied") "Sign-in was cancelled." else "Sign-in failed: $it")
        }
        val code = uri.getQueryParameter("code") ?: throw IOException("Sign-in didn't return a code.")

        // A client id from Pending wins; otherwise the callback's client_id is used, except that
        // dynamic_agent_client counts as not registered.
        val clientId = pending.clientId ?: uri.getQueryParameter("client_id")
            ?.takeUnless { it == "dynamic_agent_client" }
            ?: throw IOException("OpenAI didn't finish registering CompactCast. Try again.")
        // Saved to settings before the exchange, so it stays recorded even if the exchange fails.
        GalratorApp.app.settings.p.edit().putString("chatgptClientId", clientId).apply()

        // Under OAuth, the redirect_uri sent here must match the one the authorization request
        // used, and the token endpoint checks the verifier against the code.
        val session = makeSession(
            tokenRequest(
                mapOf(
                    "grant_type" to "authorization_code",
                    "client_id" to clientId,
                    "code" to code,
                    "code_verifier" to pending.verifier,
                    "redirect_uri" to "http://127.0.0.1:1455/auth/callback",
                    "resource" to "https://api.openai.com/v1",
                ),
            ),
            clientId,
            pending.nonce,
            null,
        )
        // Stored before the plan check, so a user whose plan lacks the scope stays signed in while
        // the error is shown.
        store(session)
        if (!planAllowed(session)) {
            throw IOException("Your ChatGPT plan can't be used here. OpenAI allows it on Go, Plus, Pro and Business plans. Gemini works with a free key.")
        }
        // Failures while loading models come back in the returned Result instead of being thrown.
        loadModels()
    }

    /** Fetch the plan's chat models from OpenAI's own listing. */
    suspend fun loadModels(): Result<Unit> = withContext(Dispatchers.IO) {
        // Every failure, including a missing session reported by accessToken, becomes a failed
        // Result.
        runCatching {
            val conn = (URL("https://api.openai.com/v1/models").openConnection() as HttpURLConnection).apply {
                connectTimeout = 20000
                readTimeout = 20000
            }
            // The token may be refreshed first, while refreshLock is held.
            conn.setRequestProperty("Authorization", "Bearer ${accessToken(false)}")
            // Each failing step disconnects before rethrowing, so the connection is released on
            // every path.
            val ok = try {
                conn.responseCode in 200..299
            } catch (e: Throwable) {
                conn.disconnect()
                throw e
            }
            // A non-2xx status still returns success and leaves models unchanged.
            if (!ok) {
                conn.disconnect()
                return@runCatching
            }
            val text = try {
                conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            } catch (e: Throwable) {
                conn.disconnect()
                throw e
            }
            conn.disconnect()
            // Models are read from a top-level models array; a response without one leaves models
            // unchanged.
            val rows = Json.parseToJsonElement(text).jsonObject["models"]
            if (rows != null) {
                models.value = rows.jsonArray.mapNotNull { element ->
                    val row = element.jsonObject
                    // Only models the listing marks as visible.
                    if (row["visibility"]?.jsonPrimitive?.content != "list") return@mapNotNull null
                    // Rows without a slug are dropped, and display_name falls back to the slug.
                    val slug = row["slug"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    Model(slug, row["display_name"]?.jsonPrimitive?.content ?: slug)
                }
            }
        }
    }

}
