/*
 * Drives the sign-request flow end to end on Robolectric. Each test raises a request through the
 * stub server's HTTP API with a freshly registered session token, delivers its link to the already
 * running MainActivity, then reads the sign screen or taps a signer and checks what the stub
 * recorded. setUp starts the server and installs the Amber stub before signing in and launching,
 * then waits for the session list so every test begins from a settled screen. The stub's request
 * list, enrolled signers and asked log are the state the assertions read back.
 */
package net.midevio.sessions.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.midevio.kit.android.BiometricGate
import net.midevio.sessions.app.AppDriver
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.YubiKeyStandIn
import net.midevio.sessions.app.freshAppState
import net.midevio.stubs.AmberStub
import net.midevio.stubs.Grant
import net.midevio.stubs.StubJson
import net.midevio.stubs.StubServer
import net.midevio.stubs.newToken
import net.midevio.stubs.sign
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** A sign request raised for the owner is opened from its link, checked and signed with Amber or a YubiKey. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    private lateinit var server: StubServer
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var drive: AppDriver

    /** The app started signed in with the Amber stand-in's key, on its session list. */
    @Before
    fun setUp() {
        // startSignedIn is handed this running server, so the server has to start first.
        server = StubServer.start()
        AmberStub.install(app)
        freshAppState()
        drive = AppDriver(compose, app)
        drive.startSignedIn(server)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        BiometricGate.locked.value = false
        // Waiting for the list keeps any link from being opened before the signed-in screen is
        // showing.
        drive.waitFor(hasText("Release notes"))
    }

    @After
    fun tearDown() {
        scenario.close()
        server.shutdown()
        BiometricGate.suppressed = false
    }

    /**
     * Lowercase hex of the string's UTF-8 SHA-256, two digits per byte, so 64 characters: the form
     * the footer shows cut short and the form sent as statement_sha256.
     */
    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A session raises a request for the signed-in owner through the server's API; its id. */
    private fun raise(statement: String, claimedSha256: String? = null, signers: List<String>? = null): String {
        val token = newToken()
        server.state.tokens[token] = Grant(AmberStub.pubkey, System.currentTimeMillis() / 1000 + 3600)
        val body = buildJsonObject {
            put("title", "Pay the server bill")
            put("statement", statement)
            put("raised_by", "claude1")
            // Both optional fields are left out of the body when null rather than sent as JSON
            // null.
            claimedSha256?.let { put("statement_sha256", it) }
            signers?.let { put("signers", JsonArray(it.map(::JsonPrimitive))) }
        }.toString().toRequestBody("application/json".toMediaType())
        val answer = OkHttpClient().newCall(
            Request.Builder().url("${server.baseUrl}/api/sign/requests").header("x-session-token", token).post(body).build(),
        ).execute().body!!.string()
        // The id sits under request.id in the reply; a missing field fails the test here through
        // !!.
        return StubJson.parseToJsonElement(answer).jsonObject["request"]!!.jsonObject["id"]!!.jsonPrimitive.content
    }

    /** Opens `seq1sessions://sign/<id>` in the running activity, as the system hands a link over. */
    private fun open(id: String) {
        // The activity goes back to STARTED before onNewIntent and is resumed after, as the system
        // pauses an activity to hand it a new intent; onNewIntent is protected, hence the
        // reflective, accessible call.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.onActivity { a ->
            android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(a, Intent(Intent.ACTION_VIEW, Uri.parse("seq1sessions://sign/$id")))
        }
        scenario.moveToState(Lifecycle.State.RESUMED)
        drive.waitFor(hasTestTag("sign-title"))
    }

    /**
     * Throws if the stub holds no request with this id, failing the test.
     */
    private fun held(id: String) = server.sign().requests.first { it.id == id }

    private val statement = "Pay 48.20 EUR to Hetzner for invoice R-0042 from the company account."

    @Test
    fun aRequestOpenedFromItsLinkShowsItsStatementAndHash() {
        val id = raise(statement)
        open(id)
        drive.waitFor(hasTestTag("sign-statement") and hasText(statement))
        // For example, the footer reads the first 12 hex digits of the statement's hash, an
        // ellipsis, then the first 8 characters of the request id.
        drive.waitFor(hasTestTag("sign-footer") and hasText("sha256 ${sha256(statement).take(12)}… · request ${id.take(8)}"))
    }

    @Test
    fun signedInAmberTheStubAcceptsIt() {
        val id = raise(statement)
        open(id)
        compose.onNodeWithTag("sign-amber").performClick()
        drive.waitFor(hasTestTag("sign-closed"))
        assertEquals("signed", held(id).status)
        assertEquals("amber", held(id).signer)
    }

    @Test
    fun signedWithTheYubiKeyTheStubAcceptsItAndEnrolsTheKey() {
        val card = YubiKeyStandIn(pin = "424242")
        // Naming yubikey as the only signer is what makes this request ask for the card.
        val id = raise(statement, signers = listOf("yubikey"))
        open(id)
        // The card is made visible as if it had been tapped, and only then is the PIN field waited
        // for.
        app.yubiKey.found.value = card
        drive.waitFor(hasTestTag("sign-pin"))
        compose.onNodeWithTag("sign-pin").performTextInput("424242")
        compose.onNodeWithTag("sign-yubikey").performClick()
        drive.waitFor(hasTestTag("sign-closed"))
        assertEquals("signed", held(id).status)
        assertEquals("yubikey", held(id).signer)
        // The first signature linked the key: Amber certified it and the key proved it holds it.
        val enrolled = server.sign().signers.single()
        assertEquals(card.publicPoint.joinToString("") { "%02x".format(it) }, enrolled.pubkey)
        assertEquals(card.serial, enrolled.serial)
    }

    @Test
    fun aStatementWhoseHashDoesNotMatchIsRefusedBeforeSigning() {
        // The claimed hash is of the statement with 4820.00 in place of 48.20, so it cannot match
        // the words shown.
        val id = raise(statement, claimedSha256 = sha256(statement.replace("48.20", "4820.00")))
        open(id)
        compose.onNodeWithTag("sign-amber").performClick()
        drive.waitFor(hasTestTag("sign-failed") and hasText("The words shown do not match", substring = true))
        assertEquals("pending", held(id).status)
        // An empty list of SIGN entries in the asked log shows that no signature ever reached the
        // stub.
        assertEquals(emptyList<String>(), server.state.asked.filter { it.startsWith("SIGN") })
    }
}
