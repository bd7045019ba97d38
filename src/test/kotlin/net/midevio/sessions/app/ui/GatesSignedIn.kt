package net.midevio.sessions.app.ui

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import net.midevio.kit.android.BiometricGate
import net.midevio.kit.android.SignerIntents
import net.midevio.kit.ui.AuthState
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.stubs.AmberStub
import net.midevio.stubs.StubServer

/** The app started against the stub and signed in with the Amber stand-in, as the gates/notes/queues tests use it. */
class GatesSignedIn(private val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>) {
    val app: SessionsApp get() = ApplicationProvider.getApplicationContext()
    val model: SessionsViewModel get() = ViewModelProvider(compose.activity)[SessionsViewModel::class.java]
    lateinit var server: StubServer

    fun start() {
        server = StubServer.start()
        AmberStub.install(app)
        server.state.allow(AmberStub.pubkey)
        compose.onNodeWithText("Sign in with Amber").performClick()
        compose.waitUntil(15_000) { SignerIntents.launcher != null && BiometricGate.suppressed }
        val scenario = compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        scenario.onActivity { AmberStub.answer(it) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitUntil(15_000) { app.auth.value is AuthState.SignedIn }
        BiometricGate.locked.value = false
        waitFor(hasText("Release notes"))
    }

    fun waitFor(matcher: SemanticsMatcher, ms: Long = 20_000): SemanticsNodeInteraction {
        compose.waitUntil(ms) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher)[0]
    }

    fun waitGone(matcher: SemanticsMatcher, ms: Long = 20_000) {
        compose.waitUntil(ms) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }
    }
}
