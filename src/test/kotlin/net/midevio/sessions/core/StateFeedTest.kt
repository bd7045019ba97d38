package net.midevio.sessions.core

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.midevio.kit.core.ApiException
import net.midevio.kit.core.AuthClient
import net.midevio.kit.core.AuthedHttp
import net.midevio.stubs.Seed
import net.midevio.stubs.StubServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The state token and the state WebSocket's frames, as the sessions list reads them. */
class StateFeedTest {
    private val server = StubServer.start()
    private val http = OkHttpClient()
    private val api = SessionsApi(server.baseUrl, http) { runBlocking { AuthClient(http, server.baseUrl).login(Seed.OWNER).token } }

    @After
    fun stop() = server.shutdown()

    @Test
    fun framesArriveAsSessionsAndFollowChanges() = runBlocking {
        val connected = ArrayList<Boolean>()
        withTimeout(10_000) {
            val frames = api.stateFrames { connected.add(it) }
            val seen = java.util.concurrent.CopyOnWriteArrayList<StateFrame>()
            // Frames come on open, on each change and every 2 s; this waits for one without claude2.
            val job = launch { frames.first { f -> seen.add(f); f.sessions.none { it.name == "claude2" } } }
            // The first frame lists the server's sessions with their state.
            while (seen.isEmpty()) kotlinx.coroutines.delay(20)
            val first = seen[0]
            assertEquals(server.state.sessions.map { it.name }, first.sessions.map { it.name })
            assertEquals("working", first.activity["claude1"])
            assertEquals("g3", first.sessions.first { it.name == "claude1" }.instanceId)
            // A kill goes through the API and a later frame no longer has the session.
            AuthedHttp.request(api, "DELETE", "/api/sessions", JsonObject(mapOf("session" to JsonPrimitive("claude2"))))
            job.join()
            assertFalse(seen.last().sessions.any { it.name == "claude2" })
        }
        assertEquals(true, connected.first())
    }

    @Test
    fun theSessionListAndPrefsComeFromTheServer() = runBlocking {
        assertEquals(server.state.sessions.size, api.listSessions().size)
        AuthedHttp.request(api, "POST", "/api/session-prefs", JsonObject(mapOf("sortOrder" to JsonPrimitive("recent"))))
        assertEquals("recent", api.getPrefs().sortOrder)
        // An unknown session is refused with the server's error.
        val e = runCatching {
            AuthedHttp.request(api, "POST", "/api/session-focus", JsonObject(mapOf("session" to JsonPrimitive("nope"))))
        }.exceptionOrNull() as ApiException
        assertEquals(404, e.status)
        assertTrue(e.message!!.startsWith("POST /api/session-focus → 404"))
    }
}
