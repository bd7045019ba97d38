package net.midevio.sessions.app.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.midevio.kit.android.BiometricGate
import net.midevio.sessions.app.AppDriver
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.freshAppState
import net.midevio.stubs.AmberStub
import net.midevio.stubs.StubServer

/** The app started signed in against the stub, with a session's chat or terminal opened, for the chat and terminal tests. */
class ChatHarness(private val compose: ComposeTestRule) {
    val app: SessionsApp get() = ApplicationProvider.getApplicationContext()
    lateinit var server: StubServer
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var model: SessionsViewModel

    fun start() {
        // The screens' flags and the view are process-wide: each test starts on the owner's list.
        freshAppState()
        server = StubServer.start()
        AmberStub.install(app)
        AppDriver(compose, app).enrolled(false)
        AppDriver(compose, app).startSignedIn(server)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // No biometrics are enrolled here; the gate is opened as an unlock would.
        compose.waitForIdle()
        BiometricGate.locked.value = false
        waitFor(hasText("Release notes"))
        // The activity made the model with its factory by now; the provider hands that one back.
        scenario.onActivity { model = ViewModelProvider(it)[SessionsViewModel::class.java] }
    }

    fun stop() {
        runCatching { scenario.close() }
        runCatching { server.shutdown() }
    }

    /** Runs [action] on the main thread, as a tap or a key does. */
    fun onMain(action: () -> Unit) = scenario.onActivity { action() }

    /** Waits for [cond] while the main looper runs what the app posted to it. */
    fun until(what: String, ms: Long = 15_000, cond: () -> Boolean) = AppDriver(compose, app).until(what, ms, cond)

    fun waitFor(matcher: SemanticsMatcher, ms: Long = 20_000): SemanticsNodeInteraction {
        AppDriver(compose, app).waitFor(matcher, ms)
        return compose.onAllNodes(matcher)[0]
    }
}
