/*
 * Drives the terminal pane through ChatHarness, which owns the stub server, and checks it against
 * that server. setUp starts the harness and opens the "opencode1" terminal on the main thread;
 * tearDown stops the harness. Each test first waits until the stub's screen text "opencode1
 * terminal" shows, then checks one of three things: the colour spans on that text, what the stub
 * logged in `received` after keys were typed, or the viewport size the pane reported.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import net.midevio.stubs.StubServer
import net.midevio.stubs.terminal
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The terminal pane of a session through the real MainActivity against the stub. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TerminalViewTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val harness = ChatHarness(compose)
    private val server: StubServer get() = harness.server

    @Before
    fun setUp() {
        harness.start()
        // The terminal opens before any test starts waiting, so every test begins from the same
        // screen.
        harness.onMain { harness.model.openTerminal("opencode1") }
    }

    @After
    fun tearDown() = harness.stop()

    private fun waitFor(matcher: SemanticsMatcher, ms: Long = 20_000): SemanticsNodeInteraction = harness.waitFor(matcher, ms)

    @Test
    fun theScreenShowsWithItsColours() {
        val line = waitFor(hasText("opencode1 terminal", substring = true))
        // Reads the first AnnotatedString of the node's Text semantics; `!!` fails the test if the
        // node has no text.
        val text = line.fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)!!.first()
        // The session name is cyan and "ready" green on the stub's screen.
        val colours = text.spanStyles.map { it.item.color }.filter { it != Color.Unspecified }.toSet()
        // Spans left at Color.Unspecified are dropped first, so plain text can't count as a
        // colour; two distinct colours are required.
        assertTrue("colours: $colours", colours.size >= 2)
    }

    @Test
    fun typedKeysAndASubmitReachTheSession() {
        waitFor(hasText("opencode1 terminal", substring = true))
        // The ESC button is expected to log "keys Escape" at the stub.
        compose.onNodeWithText("ESC").performClick()
        // The terminal's composer sends with the keyboard's Send action (it has no send button).
        compose.onNode(hasSetTextAction()).performTextInput("make test")
        // The stub then logs the typed line as "raw make test" followed by "keys Enter".
        compose.onNode(hasSetTextAction()).performImeAction()
        waitFor(hasText("ran: make test", substring = true))
        val got = server.state.terminal("opencode1").received
        // `received` can still be growing when the screen updates, so this polls. containsAll
        // ignores order and any other entries, such as the resize.
        harness.until("the keys at the session") { got.containsAll(listOf("keys Escape", "raw make test", "keys Enter")) }
    }

    @Test
    fun theViewportSizeIsSent() {
        waitFor(hasText("opencode1 terminal", substring = true))
        val got = server.state.terminal("opencode1").received
        harness.until("the viewport size") { got.any { it.startsWith("resize ") } }
        // Parses an entry of the form "resize 80x24" into cols 80 and rows 24; a malformed entry
        // throws in toInt.
        val (cols, rows) = got.first { it.startsWith("resize ") }.removePrefix("resize ").split('x').map { it.toInt() }
        // The bounds only rule out a zero or tiny viewport, not an exact size.
        assertTrue(cols > 10 && rows > 3)
    }
}
