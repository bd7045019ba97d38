package net.midevio.sessions.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.midevio.kit.android.BiometricGate
import net.midevio.kit.ui.AuthState
import net.midevio.stubs.AmberStub
import net.midevio.stubs.StubServer
import net.midevio.stubs.StubSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The app's start through SessionsApp and MainActivity against the stub server: the sign-in
 * screen and Amber's sign-in, the opening lock, the session list from the state feed in the saved
 * order, and the cached list of the next start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStartTest {
    /**
     * The empty rule starts no activity itself; each test launches MainActivity through
     * ActivityScenario, which lets it drive the lifecycle or launch again.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    /**
     * The driver is built on first use within a test, bound to this instance's compose rule.
     */
    private val drive by lazy { AppDriver(compose, app) }
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        AmberStub.install(app)
        // BiometricGate.locked is a shared object, so a lock left by an earlier test is cleared
        // here.
        BiometricGate.locked.value = false
        drive.enrolled(false)
    }

    @After
    fun tearDown() { runCatching { server.shutdown() } }

    @Test
    fun signedOutTheSignInScreenShowsAndSigningInLeadsToTheList() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            drive.waitFor(hasText("Sign in with Amber"))
            assertTrue(app.auth.value is AuthState.SignedOut)
            compose.onNodeWithText("Sign in with Amber").performClick()
            drive.answerAmber(scenario)
            drive.until("the sign-in") { app.auth.value == AuthState.SignedIn(AmberStub.pubkey) }
            drive.waitFor(hasText("Release notes"))
            drive.gone(hasText("Sign in with Amber"))
            // The token is kept for the next start.
            assertTrue(server.state.tokens.containsKey(app.store.token!!.token))
        }
    }

    @Test
    fun enrolledTheAppOpensLockedAndUnlocksOnSuccess() {
        drive.enrolled(true)
        drive.startSignedIn(server)
        ActivityScenario.launch(MainActivity::class.java).use {
            // With a lock enrolled, the gate closes at start.
            drive.until("the lock") { BiometricGate.locked.value }
            compose.waitForIdle()
            // The list must stay hidden while the lock holds.
            assertTrue(compose.onAllNodes(hasText("Release notes")).fetchSemanticsNodes().isEmpty())
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            drive.until("the unlock") { !BiometricGate.locked.value }
            drive.waitFor(hasText("Release notes"))
        }
    }

    @Test
    fun theListShowsTheSessionsInTheSavedOrderAndFollowsANewFrame() {
        // Saved on the server: most recent message first. opencode1 spoke last.
        server.state.prefs = buildJsonObject { put("sortOrder", "recent") }
        val now = System.currentTimeMillis()
        server.state.session("opencode1")!!.lastSent = now
        drive.startSignedIn(server)
        ActivityScenario.launch(MainActivity::class.java).use {
            drive.waitFor(hasText("Release notes"))
            // Waits for the saved "recent" order to apply: opencode1, which has the newest
            // lastSent, must rise above "Sessions list refactor".
            drive.until("the saved order") { drive.top(hasText("opencode1")) < drive.top(hasText("Sessions list refactor")) }
            val order = listOf("opencode1", "Sessions list refactor", "Release notes", "pasn:inbox", "seq1")
            // Sorting the expected names by their on-screen top leaves the list unchanged only if
            // they appear top to bottom in exactly this order.
            assertEquals(order, order.sortedBy { drive.top(hasText(it)) })
            // heal-* sessions are hidden by default.
            assertTrue(compose.onAllNodes(hasText("heal-disk-check")).fetchSemanticsNodes().isEmpty())

            // A new frame: claude2 speaks and a new session starts; the list follows.
            server.state.session("claude2")!!.lastSent = now + 1_000
            server.state.sessions.add(StubSession("claude3", label = "New work", lastSent = now + 2_000))
            // changed() makes the stub emit a new state frame, and the list must follow it without
            // a restart.
            server.state.changed()
            drive.waitFor(hasText("New work"))
            // After the frame, "Release notes" must move above opencode1, and the new session must
            // sit above "Release notes".
            drive.until("the new order") { drive.top(hasText("Release notes")) < drive.top(hasText("opencode1")) }
            assertTrue(drive.top(hasText("New work")) < drive.top(hasText("Release notes")))
        }
    }

    @Test
    fun aColdStartShowsTheCachedListBeforeTheFirstFrame() {
        drive.startSignedIn(server)
        ActivityScenario.launch(MainActivity::class.java).use { drive.waitFor(hasText("Release notes")) }
        // The server goes away; the next start has only what the last one cached.
        server.shutdown()
        // Rerunning onCreate starts the app again as a new process would, with only what the last
        // start cached.
        app.onCreate()
        ActivityScenario.launch(MainActivity::class.java).use {
            // "Reconnecting…" shows that the feed is down, yet the cached names must still appear.
            drive.waitFor(hasText("Reconnecting…"))
            drive.waitFor(hasText("Release notes"))
            drive.waitFor(hasText("Sessions list refactor"))
        }
    }
}
