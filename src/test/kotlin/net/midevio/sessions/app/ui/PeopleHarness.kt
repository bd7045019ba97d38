package net.midevio.sessions.app.ui

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.midevio.kit.android.BiometricGate
import net.midevio.kit.core.NostrSigner
import net.midevio.sessions.app.AppDriver
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.stubs.AmberStub
import net.midevio.stubs.StubServer

/** The app as started, the stub server it talks to, and the owner's and principals' sign-ins. */
class PeopleHarness(private val compose: ComposeTestRule) {
    val server: StubServer = StubServer.start()
    val app: SessionsApp = ApplicationProvider.getApplicationContext()

    init {
        AmberStub.install(app)
        BiometricGate.locked.value = false
    }

    fun waitFor(tag: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    fun click(tag: String) {
        waitFor(tag)
        compose.onNodeWithTag(tag).performClick()
    }

    /** Runs [block] with MainActivity started. */
    fun launch(block: (ActivityScenario<MainActivity>) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use(block)

    /** Runs [block] with MainActivity started, the owner signed in (Amber's key) as on a later start. */
    fun launchSignedIn(block: () -> Unit) {
        AppDriver(compose, app).startSignedIn(server)
        launch {
            // The device has no lock set up here: the app opens straight to its sessions.
            BiometricGate.locked.value = false
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Release notes")).fetchSemanticsNodes().isNotEmpty() }
            block()
        }
    }

    /** A principal signed in on this device with [key], as the key screens do. */
    fun signInPrincipal(key: NostrSigner) = runBlocking { PrincipalSession.signIn(app, key, "test") }

    fun close() {
        PrincipalSession.state.value = null
        ViewAs.state.value = null
        server.shutdown()
    }
}
