package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import net.midevio.kit.android.BiometricGate
import net.midevio.kit.android.SignerIntents
import net.midevio.kit.ui.AuthState
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.stubs.AmberStub
import net.midevio.stubs.StubServer
import net.midevio.stubs.terminal
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The terminal pane of a session (J08) through the real MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
class TerminalViewTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    private lateinit var server: StubServer
    private val model: SessionsViewModel get() = ViewModelProvider(compose.activity)[SessionsViewModel::class.java]

    @Before
    fun setUp() {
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
        compose.runOnUiThread { model.openTerminal("opencode1") }
    }

    @After
    fun tearDown() = server.shutdown()

    private fun waitFor(matcher: SemanticsMatcher, ms: Long = 20_000): SemanticsNodeInteraction {
        compose.waitUntil(ms) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(matcher)[0]
    }

    @Test
    fun theScreenShowsWithItsColours() {
        val line = waitFor(hasText("opencode1 terminal", substring = true))
        val text = line.fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)!!.first()
        // The session name is cyan and "ready" green on the stub's screen.
        val colours = text.spanStyles.map { it.item.color }.filter { it != Color.Unspecified }.toSet()
        assertTrue("colours: $colours", colours.size >= 2)
    }

    @Test
    fun typedKeysAndASubmitReachTheSession() {
        waitFor(hasText("opencode1 terminal", substring = true))
        compose.onNodeWithText("ESC").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("make test")
        compose.onNodeWithText("→").performClick()
        waitFor(hasText("ran: make test", substring = true))
        val got = server.state.terminal("opencode1").received
        compose.waitUntil(10_000) { got.containsAll(listOf("keys Escape", "raw make test", "keys Enter")) }
    }

    @Test
    fun theViewportSizeIsSent() {
        waitFor(hasText("opencode1 terminal", substring = true))
        val got = server.state.terminal("opencode1").received
        compose.waitUntil(10_000) { got.any { it.startsWith("resize ") } }
        val (cols, rows) = got.first { it.startsWith("resize ") }.removePrefix("resize ").split('x').map { it.toInt() }
        assertTrue(cols > 10 && rows > 3)
    }
}
