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

/** The app started signed in against the stub, for the gates, questions, notes, queues and account tests. */
class GatesSignedIn(private val compose: ComposeTestRule) {
    val app: SessionsApp get() = ApplicationProvider.getApplicationContext()
    lateinit var server: StubServer
    lateinit var scenario: ActivityScenario<MainActivity>
    lateinit var model: SessionsViewModel
    val drive by lazy { AppDriver(compose, app) }

    fun start() {
        // The screens' flags are process-wide: a screen left open by an earlier test starts closed.
        freshAppState()
        server = StubServer.start()
        AmberStub.install(app)
        drive.startSignedIn(server)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        BiometricGate.locked.value = false
        waitFor(hasText("Release notes"))
        scenario.onActivity { model = ViewModelProvider(it)[SessionsViewModel::class.java] }
    }

    fun stop() {
        if (::scenario.isInitialized) scenario.close()
        if (::server.isInitialized) runCatching { server.shutdown() }
    }

    fun waitFor(matcher: SemanticsMatcher, ms: Long = 20_000): SemanticsNodeInteraction {
        drive.waitFor(matcher, ms)
        return compose.onAllNodes(matcher)[0]
    }

    fun waitGone(matcher: SemanticsMatcher) = drive.gone(matcher)

    /** Waits for [cond] (the stub's state, say) while the app's main looper runs. */
    fun until(what: String, cond: () -> Boolean) = drive.until(what, cond = cond)
}
