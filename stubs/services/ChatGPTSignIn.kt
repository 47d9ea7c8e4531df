/*
 * Stand-in for the ChatGPT sign-in service (auth.openai.com), plain: the authorize page signs in
 * the account the browser is signed in with ([account], set by signIn) and redirects with a code (registering a
 * client for dynamic_agent_client); the token endpoint trades that code once, checking client,
 * redirect and the PKCE verifier against the S256 challenge, and refreshes tokens, rotating the
 * refresh token; revoke ends an account's sessions. The id_token is a JWT with iss, aud, nonce, email and the plan; accounts on a plan
 * without ChatGPT plan use (free) are granted no chatgpt.tokens.use.direct scope. The OpenAI
 * stand-in asks grant() whether a bearer token was issued here and is still live.
 */
package app.galrator.stubs

import com.sun.net.httpserver.HttpExchange
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class ChatGPTSignIn : HttpStub() {
    /** What one sign-in was granted: the account, its plan, the scopes and the client. */
    class Grant(val email: String, val plan: String, val scope: String, val clientId: String, val expiresAt: Long)

    private class Code(val grant: Grant, val challenge: String, val redirect: String, val nonce: String)

    /** The account the browser is signed in with on the authorize page, and its plan; null: none. */
    @Volatile var account: Pair<String, String>? = null

    /** Lifetime of issued access tokens, in seconds. */
    @Volatile var expiresIn = 3600L

    private val codes = ConcurrentHashMap<String, Code>()
    private val access = ConcurrentHashMap<String, Grant>()
    private val refresh = ConcurrentHashMap<String, Grant>()

    fun signIn(email: String, plan: String) {
        account = email to plan
    }

    /** Ends every session of [email], as signing out everywhere does: its refresh tokens stop working. */
    fun revoke(email: String) {
        refresh.values.removeIf { it.email == email }
    }

    /** The grant behind a live access token, or null. */
    fun grant(token: String): Grant? = access[token]?.takeIf { it.expiresAt > System.currentTimeMillis() }

    override fun handle(ex: HttpExchange) = when (ex.requestURI.path) {
        "/oauth/authorize" -> authorize(ex)
        "/api/accounts/oauth/token" -> token(ex)
        else -> send(ex, 404, "{}")
    }

    private fun authorize(ex: HttpExchange) {
        val q = query(ex)
        val (email, plan) = account ?: return send(ex, 200, "<html><body>Log in to ChatGPT</body></html>", "text/html")
        val redirect = q["redirect_uri"] ?: return send(ex, 400, "Missing redirect_uri", "text/plain")
        val clientId = q["client_id"]?.takeUnless { it == "dynamic_agent_client" } ?: ("app_" + UUID.randomUUID().toString().take(12))
        val scopes = (q["scope"] ?: "").split(" ").filter { it.isNotEmpty() && (it != "chatgpt.tokens.use.direct" || plan != "free") }
        val code = UUID.randomUUID().toString()
        codes[code] = Code(Grant(email, plan, scopes.joinToString(" "), clientId, 0), q["code_challenge"] ?: "", redirect, q["nonce"] ?: "")
        val back = mapOf("code" to code, "state" to (q["state"] ?: ""), "client_id" to clientId)
            .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        ex.responseHeaders.set("Location", "$redirect?$back")
        send(ex, 302, "", "text/plain")
    }

    private fun token(ex: HttpExchange) {
        val form = form(String(body(ex)))
        fun refuse(why: String) = send(ex, 400, buildJsonObject { put("error", "invalid_grant"); put("error_description", why) }.toString())
        val old: Grant
        var nonce: String? = null
        when (form["grant_type"]) {
            "authorization_code" -> {
                val code = codes.remove(form["code"] ?: "") ?: return refuse("Unknown or used code.")
                val verifier = form["code_verifier"] ?: ""
                val challenge = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
                if (challenge != code.challenge) return refuse("PKCE verification failed.")
                if (form["client_id"] != code.grant.clientId || form["redirect_uri"] != code.redirect) return refuse("Client or redirect mismatch.")
                old = code.grant
                nonce = code.nonce
            }
            "refresh_token" -> {
                old = refresh.remove(form["refresh_token"] ?: "")?.takeIf { it.clientId == form["client_id"] }
                    ?: return refuse("The refresh_token is invalid or already used.")
            }
            else -> return send(ex, 400, buildJsonObject { put("error", "unsupported_grant_type") }.toString())
        }
        val grant = Grant(old.email, old.plan, old.scope, old.clientId, System.currentTimeMillis() + expiresIn * 1000)
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        access[accessToken] = grant
        refresh[refreshToken] = grant
        send(ex, 200, buildJsonObject {
            put("access_token", accessToken)
            put("refresh_token", refreshToken)
            put("expires_in", expiresIn)
            put("scope", grant.scope)
            put("token_type", "Bearer")
            if (nonce != null) put("id_token", idToken(grant, nonce))
        }.toString())
    }

    /** A JWT (header.claims.signature; the app reads only the claims) carrying the claims the app checks. */
    private fun idToken(grant: Grant, nonce: String): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val claims = buildJsonObject {
            put("iss", "https://auth.openai.com")
            put("aud", grant.clientId)
            put("nonce", nonce)
            put("email", grant.email)
            put("iat", System.currentTimeMillis() / 1000)
            put("exp", grant.expiresAt / 1000)
            putJsonObject("https://api.openai.com/auth") { put("chatgpt_plan_type", grant.plan) }
        }
        val head = b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        return head + "." + b64.encodeToString(claims.toString().toByteArray()) + "." + b64.encodeToString(ByteArray(32).also { java.security.SecureRandom().nextBytes(it) })
    }
}
