package app.galrator.android

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import app.galrator.android.host.Stubs
import app.galrator.android.ui.Feedback
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Runs the app as Android would: GalratorApp from the manifest, MainActivity from its launcher
 * intent, the stand-ins of stubs/ on loopback. The screens are driven through Compose's test rule.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext())

    /** Where effects run; by default the test's own dispatcher, Dispatchers.Main to run them as a device does. */
    open fun effectContext(): kotlin.coroutines.CoroutineContext = kotlin.coroutines.EmptyCoroutineContext

    val app: GalratorApp get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    init {
        Stubs.start()
        // What an earlier test's app wrote as that test ended is applied before this one starts.
        Snapshot.sendApplyNotifications()
    }

    companion object {
        init {
            // Compose applies state written outside a composition through its UI dispatcher,
            // which Robolectric's reset of the main looper between tests can leave stuck; the
            // write would then stay pending and Compose never count as idle. Each write is also
            // applied from a plain main-looper message.
            val main = Handler(Looper.getMainLooper())
            Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
        }
    }

    fun launcher(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Starts the app's launcher activity (or [intent]) and lets it settle. */
    fun open(intent: Intent = launcher()): ActivityScenario<MainActivity> {
        scenario = ActivityScenario.launch(intent)
        settle()
        return scenario
    }

    /** Feedback is process-wide: a message an earlier test left waiting for its action lost its timer with that test. */
    @Before
    fun clearFeedback() {
        Feedback.queue.apply { active = null; notice = null; offers.clear() }
        Feedback.publish()
    }

    /** A scenario left open (a focused field, say) would keep the next test's start from settling. */
    @After
    open fun close() {
        // Feedback is one object for the whole JVM: the messages of a test end with it.
        ActionById(11)()
        if (::scenario.isInitialized) scenario.close()
    }

    /** Runs the main looper and Compose until both are idle. */
    fun settle() {
        ShadowLooper.idleMainLooper()
        compose.waitForIdle()
    }

    /** Waits, running the main looper, until [done] holds. */
    fun until(ms: Long = 10_000, done: () -> Boolean) = compose.waitUntil(ms) { ShadowLooper.idleMainLooper(); done() }

    /** Waits until a node shows [text] (by default as part of its text), then settles. */
    fun waitFor(text: String, substring: Boolean = true) {
        until { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
        settle()
    }

    /** Taps [text], brought into view first where it sits in a scrolling list, as a finger would. */
    fun tap(text: String) {
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    /** Presses back, as the system's back button, and settles. */
    fun back() {
        Espresso.pressBack()
        settle()
    }
}
