/*
 * Signs in against a running StubServer with a real OkHttp client. A seeded key gets a token that
 * opens the authenticated API, and an unknown key is refused as unauthorised. A non-JSON error
 * page from a MockWebServer is named by its status.
 */
package net.midevio.kit.core

import kotlinx.coroutines.runBlocking
import net.midevio.stubs.Seed
import net.midevio.stubs.StubServer
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** NIP-98 sign-in against the stub server. */
class SignInTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and stop() ends
     * that server.
     */
    private val server = StubServer.start()
    private val http = OkHttpClient()

    @After
    fun stop() = server.shutdown()

    @Test
    fun signInGivesAWorkingToken() = runBlocking {
        val token = AuthClient(http, server.baseUrl).login(Seed.OWNER)
        // expires_at is in seconds, which is why the millisecond clock is divided by 1000.
        assertTrue(token.expires_at > System.currentTimeMillis() / 1000)
        // The token opens the authenticated API.
        val api = AuthedHttp(server.baseUrl, http) { token.token }
        assertTrue(api.request("GET", "/api/sessions").contains("claude1"))
    }

    @Test
    fun anUnknownKeyIsRefusedAsUnauthorised() = runBlocking {
        val stranger = DeviceKey(Secp256k1.bytes32(java.math.BigInteger.valueOf(77)))
        val e = runCatching { AuthClient(http, server.baseUrl).login(stranger) }.exceptionOrNull()
        assertTrue(e is AuthError.UnauthorisedPubkey)
        assertEquals(stranger.pubkey, (e as AuthError.UnauthorisedPubkey).pubkey)
        // Without a token the API answers 401.
        val status = runCatching { AuthedHttp(server.baseUrl, http) { null }.request("GET", "/api/sessions") }
            .exceptionOrNull() as ApiException
        assertEquals(401, status.status)
    }

    @Test
    fun aLoginErrorThatIsNotJsonIsNamedByItsStatus() = runBlocking {
        val web = MockWebServer()
        web.enqueue(MockResponse().setResponseCode(502).setBody("<html>bad gateway</html>"))
        web.start()
        val e = runCatching { AuthClient(http, web.url("/").toString().trimEnd('/')).login(Seed.OWNER) }.exceptionOrNull()
        // The server stops before the cast, so a failed assertion does not leave it running.
        web.shutdown()
        assertEquals("http_502", (e as AuthError.Rejected).reason)
    }
}
