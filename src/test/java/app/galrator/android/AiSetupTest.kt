/*
 * Drives AI-editing setup through the running app, from Welcome's "Set up AI editing" into
 * Settings, against loopback services in Stubs that accept only the keys a test adds to them. Each
 * test taps and types by visible text, waits for the app's answer message, then checks the stored
 * setting, its copy in preferences or a file, and the ChatGPT session. Saved secrets must carry
 * the "sealed1:" prefix and must not contain the secret as plain text. Stubs and ChatGPT's state
 * outlive a test in this JVM, so two tests reset what they rely on: the model list before sign-in,
 * and the token lifetime in a finally.
 */
package app.galrator.android

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.galrator.android.edit.ChatGPT
import app.galrator.android.edit.WorkService
import app.galrator.android.host.Stubs
import app.galrator.android.model.EditState
import app.galrator.android.model.Episode
import app.galrator.android.model.Podcast
import app.galrator.android.model.ShowRules
import app.galrator.android.ui.QrCodeHandler
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class AiSetupTest : AppTest() {
    /** From the app's start to Settings > AI editing (Welcome's "Set up AI editing"). */
    private fun openAi() {
        open()
        tap("Set up AI editing")
    }

    private fun type(field: String, text: String) {
        compose.onNodeWithText(field).performTextInput(text)
        settle()
    }

    /**
     * True only when a value was stored, starts with the seal prefix and does not hold the secret
     * verbatim; for secret "gsk_good", a null value or a raw "gsk_good" both fail.
     */
    private fun sealed(stored: String?, secret: String) = stored != null && stored.startsWith("sealed1:") && secret !in stored

    @Test
    fun groqKeyIsCheckedSavedSealedAndRemoved() {
        // The service accepts only keys added here, so "gsk_bad" gets a 401 and nothing is stored.
        Stubs.groq.keys += "gsk_good"
        openAi()
        tap("Transcription")
        tap("Groq key")
        type("Paste key (gsk_…)", "gsk_bad")
        tap("Save")
        waitFor("Groq answered 401.")
        // A failed check leaves the setting empty rather than saving the unchecked key.
        assertEquals("", app.settings.v.groqKey)
        // The field keeps the rejected text, so it is cleared first; otherwise the new input would
        // be appended to "gsk_bad".
        compose.onNodeWithText("gsk_bad").performTextClearance()
        type("Paste key (gsk_…)", "gsk_good")
        tap("Save")
        waitFor("Groq key saved.")
        assertEquals("gsk_good", app.settings.v.groqKey)
        // The setting holds the plain key in memory, while the "settings" preferences hold only
        // the sealed form.
        assertTrue(sealed(app.getSharedPreferences("settings", 0).getString("groqKey", null), "gsk_good"))
        compose.onNodeWithText("Saved").assertExists()
        tap("Groq key")
        tap("Remove saved key")
        assertEquals("", app.settings.v.groqKey)
        // Once removed, the option is gone, because no saved key is left to remove.
        compose.onNodeWithText("Remove saved key").assertDoesNotExist()
    }

    @Test
    fun geminiKeyIsSavedAndABadOneKeepsTheOld() {
        Stubs.gemini.keys += "AIza-good"
        openAi()
        tap("AI editor")
        tap("Gemini key")
        type("Paste key", "AIza-good")
        tap("Save")
        waitFor("Gemini key saved.")
        assertEquals("AIza-good", app.settings.v.geminiKey)
        compose.onNodeWithText("AI editor").assertExists()
        tap("Gemini key")
        type("Paste key", "AIza-bad")
        tap("Save")
        // A rejected replacement must not overwrite the key that already worked.
        waitFor("Google didn't accept the Gemini key.")
        assertEquals("AIza-good", app.settings.v.geminiKey)
        back()
        compose.onNodeWithText("Saved").assertExists()
    }

    /** Signs in on the ChatGPT sign-in page as [email] on [plan], the stand-in's browser session. */
    private fun signIn(email: String, plan: String) {
        Stubs.chatgptSignIn.signIn(email, plan)
        tap("ChatGPT")
        tap("Sign in")
        tap("Open sign-in page")
        // Robolectric records the started intent instead of opening a browser, so the sign-in
        // page's URL is read from it.
        val page = shadowOf(app).nextStartedActivity.data.toString()
        val browser = URL(page).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header, the callback URL, can be read and
        // pasted in by hand, as a user would copy it from the browser.
        browser.instanceFollowRedirects = false
        val callback = browser.getHeaderField("Location")
        // The paste field is found by its placeholder, the local callback address.
        type("http://127.0.0.1:1455/auth/callback?…", callback)
        tap("Finish")
    }

    @Test
    fun chatGptSignInStoresTheSessionSealedAndSignOutClearsIt() {
        // The model list outlives an app in this JVM; this sign-in has to load it.
        ChatGPT.models.value = emptyList()
        openAi()
        tap("AI editor")
        signIn("ann@example.com", "plus")
        waitFor("ann@example.com")
        // The model entry appears only once the list was loaded for this session.
        waitFor("GPT-5.2 mini")
        val file = File(app.lib.dir, "chatgpt-auth.json")
        // The session file is sealed, so the email does not appear in it as plain text.
        assertTrue(sealed(file.readText(), "ann@example.com"))
        assertEquals("ann@example.com", ChatGPT.session.value?.email)
        tap("Sign out")
        assertNull(ChatGPT.session.value)
        // Sign-out deletes the file as well as clearing the in-memory session.
        assertFalse(file.exists())
        compose.onNodeWithText("Not signed in").assertExists()
    }

    @Test
    fun aFreePlanStaysSignedInWithThePlanMessage() {
        openAi()
        tap("AI editor")
        signIn("bo@example.com", "free")
        // A free plan still signs in; the message and the "Needs a paid plan" label go with
        // planAllowed being false for it.
        waitFor("This plan can't be used here.")
        compose.onNodeWithText("Needs a paid plan").assertExists()
        assertFalse(ChatGPT.planAllowed(ChatGPT.session.value))
    }

    @Test
    fun aNearExpiryTokenIsRefreshedAndARevokedSessionSignsOut() {
        // A 60-second lifetime puts the token near expiry, so the next call refreshes it; the
        // finally restores 3600 so later tests in this JVM get normal tokens.
        Stubs.chatgptSignIn.expiresIn = 60
        try {
            openAi()
            tap("AI editor")
            signIn("cy@example.com", "pro")
            waitFor("cy@example.com")
            val before = ChatGPT.session.value!!
            val token = runBlocking { ChatGPT.accessToken(false) }
            // The refresh gives a new token while the email and scope stay the same.
            assertNotEquals(before.accessToken, token)
            assertEquals("cy@example.com" to before.scope, ChatGPT.session.value!!.email to ChatGPT.session.value!!.scope)
            Stubs.chatgptSignIn.revoke("cy@example.com")
            // After revocation the refresh fails with this user-facing message and the session
            // file is deleted.
            val e = assertThrows(IOException::class.java) { runBlocking { ChatGPT.accessToken(false) } }
            assertEquals("Your ChatGPT sign-in expired. Sign in again in Settings.", e.message)
            assertFalse(ChatGPT.file.exists())
            waitFor("Not signed in")
        } finally {
            Stubs.chatgptSignIn.expiresIn = 3600
        }
    }

    @Test
    fun setupQrSavesBothKeysOrBlocksABadOne() {
        Stubs.groq.keys += "gsk_qr"
        Stubs.gemini.keys += "AIza-qr"
        openAi()
        tap("Scan setup QR")
        // The array carries the activity out of onActivity so that a Nav can be built on its
        // stack.
        val activity = arrayOfNulls<MainActivity>(1)
        scenario.onActivity { activity[0] = it }
        val nav = Nav(activity[0]!!.stack) {}
        // Fresh states handed to the handler and read back here: checking ends when verification
        // is done, and message holds the result text.
        val checking = mutableStateOf(false)
        val failed = mutableStateOf<String?>(null)
        val until = mutableStateOf(0L)
        val other = mutableStateOf<String?>(null)
        val message = mutableStateOf<String?>(null)
        // By default waits until checking is false; a caller passes its own condition when it
        // should wait for a saved setting.
        fun decoded(text: String, done: () -> Boolean = { !checking.value }) {
            QrCodeHandler(text, MainScope(), checking, failed, until, other, message, nav).run()
            // The check's coroutine comes back on the main looper, which the wait runs.
            compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); done() }
            settle()
        }
        decoded("https://example.com/not-a-code")
        // Text without the setup scheme is refused with a message.
        assertEquals("That's not a CompactCast setup code.", message.value)
        decoded("demostudio-keys:v1?groq=gsk_wrong&gemini=AIza-qr")
        // Each key is checked on its own: the valid Gemini key is saved though the Groq key in the
        // same code fails.
        assertEquals("Gemini key saved. Groq key not saved: Groq answered 401.", message.value)
        assertEquals("", app.settings.v.groqKey)
        message.value = null
        decoded("demostudio-keys:v1?groq=gsk_wrong&gemini=AIza-qr")
        // Scanning the same failed code again gives no new message.
        assertNull("a failed code is blocked", message.value)
        // Here completion is judged by the Groq key being stored, then the success text is
        // awaited.
        decoded("demostudio-keys:v1?groq=gsk_qr&gemini=AIza-qr") { app.settings.v.groqKey == "gsk_qr" }
        waitFor("Groq and Gemini keys saved")
        assertEquals("AIza-qr", app.settings.v.geminiKey)
        compose.onNodeWithText("AI editing").assertExists()
        compose.onNodeWithText("Scan setup QR").assertExists()
    }

    @Test
    fun scanSetupQrWithTheCameraAllowedOpens() {
        // Permission is granted, but the test environment gives no camera, so the unavailable
        // message is the expected result.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        openAi()
        tap("Scan setup QR")
        waitFor("The camera isn't available.")
    }

    @Test
    fun aiEditingTurnsOnAsKeysComeAndQueuedEditsStart() {
        // A show in edit mode with one episode whose audio file exists, so a queued edit has
        // something to run on.
        val show = Podcast("show1", Stubs.feeds.base + "/show.xml", "Show", rules = ShowRules().withMode("edit"))
        val audio = File(app.filesDir, "ep1.mp3").apply { writeBytes(ByteArray(10)) }
        val episode = Episode("ep1", "show1", "g1", "Ep", 0L, Stubs.feeds.base + "/ep1.mp3", state = EditState("done"), localFile = audio.path)
        open()
        app.lib.edit { it.copy(podcasts = listOf(show), episodes = mapOf("ep1" to episode)) }
        // Back leaves Welcome, shown at launch, so that Home's Settings button can be reached.
        back()
        compose.onNode(hasContentDescription("Settings")).performClick()
        settle()
        // Without transcriber and editor keys, AI editing reads "Not set up".
        compose.onNodeWithText("Not set up").assertExists()
        // Settings are changed directly rather than through the screen; the status must follow the
        // stored values.
        app.settings.update { it.copy(transcriber = "groq", groqKey = "gsk_x", editor = "gemini", geminiKey = "AIza-x") }
        // An exact match, since "On" as a substring would also match other text.
        waitFor("On", false)
        // With both keys set, the episode gets an edit request and WorkService is started.
        until { app.lib.episode("ep1")!!.editRequested }
        until { shadowOf(app).peekNextStartedService() != null }
        assertEquals(WorkService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // With autoSkip off the status reads "Paused" even though both keys are present.
        app.settings.update { it.copy(autoSkip = false) }
        waitFor("Paused", false)
        // Removing one key is enough to bring back "Not set up".
        app.settings.update { it.copy(geminiKey = "") }
        waitFor("Not set up", false)
    }
}
