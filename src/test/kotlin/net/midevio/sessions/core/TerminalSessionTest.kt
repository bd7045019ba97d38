/*
 * Drives TerminalSession against the stub over three routes: a connected socket, the REST
 * fallback, and a RescueE2e.Channel sealed with random keys. watch collects screens() into a
 * StateFlow on an IO scope, and tests wait on that flow with first. Each test then compares the
 * stub's `received` log with the exact expected list. stop cancels the scope before shutting the
 * stub down.
 */
package net.midevio.sessions.core

import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import net.midevio.kit.core.AuthClient
import net.midevio.stubs.Seed
import net.midevio.stubs.StubSeal
import net.midevio.stubs.StubServer
import net.midevio.stubs.terminal
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class TerminalSessionTest {
    private lateinit var stub: StubServer
    private lateinit var api: SessionsApi
    /**
     * Lives as long as the test instance; every collector started by watch runs here until stop.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @Before
    fun start() {
        stub = StubServer.start()
        val http = OkHttpClient()
        val token = runBlocking { AuthClient(http, ServerConfig.baseUrl).login(Seed.OWNER).token }
        api = SessionsApi(ServerConfig.baseUrl, http) { token }
    }

    @After
    fun stop() {
        // Cancelling first ends the screen collectors before their server goes away.
        scope.cancel()
        stub.shutdown()
    }

    /** The newest screen of [term], collected in the background. */
    private fun watch(term: TerminalSession): MutableStateFlow<String> {
        // Starts empty, so waiters see nothing visible until the first screen arrives.
        val screen = MutableStateFlow("")
        scope.launch { term.screens().collect { screen.value = it } }
        return screen
    }

    private fun visible(screen: String) = TerminalRenderer(TerminalPalette.Dark).visibleText(screen)

    @Test
    fun keysAndSubmitReachTheScreenAndResizeIsSent() = runBlocking {
        val term = TerminalSession(api, "claude1", null)
        val screen = watch(term)
        // Waiting for connected makes the keys go over the socket, not through REST as in the next
        // test.
        withTimeout(10_000) { term.connected.first { it } }
        assertTrue(visible(screen.value).first().startsWith("claude1 terminal"))
        term.key("h")
        term.key("i")
        withTimeout(10_000) { screen.first { visible(it).last() == "$ hi" } }
        term.submit("ls -l")
        // The earlier "hi" is still on the prompt, so the command runs as "hils -l". Submit is
        // logged as the raw text followed by Enter.
        withTimeout(10_000) { screen.first { "ran: hils -l" in visible(it) } }
        term.resize(100, 30)
        withTimeout(10_000) { screen.first { "resized to 100x30" in visible(it) } }
        val got = stub.state.terminal("claude1").received
        assertEquals(listOf("keys h", "keys i", "raw ls -l", "keys Enter", "resize 100x30"), got.toList())
    }

    @Test
    fun withoutASocketKeysGoThroughRest() = runBlocking {
        // Nothing here collects screens() or waits for connected. The stub logs both calls with a
        // rest prefix, and submit arrives as one send instead of raw text plus Enter.
        val term = TerminalSession(api, "claude2", null)
        term.key("Escape")
        term.submit("pwd")
        assertEquals(listOf("rest keys Escape", "rest send pwd"), stub.state.terminal("claude2").received.toList())
    }

    @Test
    fun aSealedSessionRoundTripsThroughTheChannel() = runBlocking {
        val rng = SecureRandom()
        val toAgent = ByteArray(32).also { rng.nextBytes(it) }
        val toApp = ByteArray(32).also { rng.nextBytes(it) }
        // The stub's keys mirror the app's: what the stub sends the app receives with toApp, and
        // the reverse with toAgent.
        stub.state.terminal("seq1").seal = StubSeal(send = toApp, recv = toAgent)
        val term = TerminalSession(api, "seq1", RescueE2e.Channel(toAgent, toApp))
        val screen = watch(term)
        // The wait is on any visible screen here, not on connected.
        withTimeout(10_000) { screen.first { visible(it).isNotEmpty() } }
        term.submit("whoami")
        withTimeout(10_000) { screen.first { "ran: whoami" in visible(it) } }
        // A sealed submit still arrives as the raw text plus Enter.
        assertEquals(listOf("raw whoami", "keys Enter"), stub.state.terminal("seq1").received.toList())
        // Sealed sessions have no REST fallback.
        assertTrue(runCatching { TerminalSession(api, "seq1", RescueE2e.Channel(toAgent, toApp)).key("x") }.isFailure)
    }
}
