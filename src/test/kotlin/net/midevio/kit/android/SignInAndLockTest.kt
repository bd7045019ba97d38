/*
 * Drives MainActivity under Robolectric through the Amber sign-in and the biometric lock. Each
 * test starts its own StubServer, installs AmberStub, clears BiometricGate's lock and resets the
 * app state before launching the activity. signIn waits for the sign-in button, clicks it and has
 * the driver answer Amber for that scenario. One test takes AmberStub's key off the server's
 * allowed set and expects a refusal that names the key. The other sends the activity to the
 * background and back, and expects the lock until the biometric prompt succeeds.
 */
package net.midevio.kit.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.midevio.kit.ui.AuthState
import net.midevio.sessions.app.AppDriver
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.freshAppState
import net.midevio.stubs.AmberStub
import net.midevio.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt

/** The Amber sign-in and the lock, through MainActivity against the stub server and the Amber stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInAndLockTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    /**
     * Built on first use, which is in setUp, so the compose rule already exists when AppDriver
     * takes it.
     */
    private val drive by lazy { AppDriver(compose, app) }
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        AmberStub.install(app)
        // BiometricGate.locked lives outside the activity, so it is reset here and again in
        // tearDown; otherwise one test's lock would carry into the next.
        BiometricGate.locked.value = false
        // Signed out as the owner: no principal or view-as left by another class.
        freshAppState()
        // The device can confirm the user (biometrics or its screen lock).
        drive.enrolled(true)
    }

    @After
    fun tearDown() {
        BiometricGate.locked.value = false
        // runCatching keeps a failing shutdown from hiding the test's own result.
        runCatching { server.shutdown() }
    }

    /** Signs in from the signed-out screen; Amber's activity covers the app while it answers. */
    private fun signIn(scenario: ActivityScenario<MainActivity>) {
        drive.waitFor(hasText("Sign in with Amber"))
        compose.onNodeWithText("Sign in with Amber").performClick()
        drive.answerAmber(scenario)
    }

    @Test
    fun theAmberPanelReportsAnUnauthorisedKeyInWords() {
        // With the key gone from the allowed set, the sign-in is refused. The panel must show the
        // refusal and the key itself, and auth must stay SignedOut.
        server.state.allowed.remove(AmberStub.pubkey)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signIn(scenario)
            drive.waitFor(hasText("This key isn't authorised yet", substring = true))
            compose.onNodeWithText(AmberStub.pubkey, substring = true).assertIsDisplayed()
            assertTrue(app.auth.value is AuthState.SignedOut)
        }
    }

    @Test
    fun theLockShowsWhenLockedAndUnlockingOpensIt() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signIn(scenario)
            drive.until("the sign-in") { app.auth.value is AuthState.SignedIn }
            // Handing off to Amber did not lock; going to the background does.
            assertFalse(BiometricGate.locked.value)
            // CREATED puts the activity in the background, which must set the lock; RESUMED then
            // brings up the lock, described as "seq1 Sessions".
            scenario.moveToState(Lifecycle.State.CREATED)
            assertTrue(BiometricGate.locked.value)
            scenario.moveToState(Lifecycle.State.RESUMED)
            drive.waitFor(hasContentDescription("seq1 Sessions"))
            drive.waitFor(hasText("Unlocking…", substring = true))
            // Completes the pending biometric prompt successfully; the lock must then clear and
            // its content description disappear.
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            drive.until("the unlock") { !BiometricGate.locked.value }
            drive.gone(hasContentDescription("seq1 Sessions"))
        }
    }
}
