package app.galrator.android

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.galrator.android.host.Stubs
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
    @get:Rule
    open val compose = createEmptyComposeRule()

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

    /** Runs the main looper and Compose until both are idle. */
    fun settle() {
        ShadowLooper.idleMainLooper()
        compose.waitForIdle()
    }
}
