package net.midevio.kit.android

import android.hardware.biometrics.BiometricManager.Authenticators
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.midevio.kit.ui.AuthState
import net.midevio.sessions.app.MainActivity
import net.midevio.sessions.app.SessionsApp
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** J03's Amber sign-in and J04's lock, through MainActivity against the stub server and the Amber stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInAndLockTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<SessionsApp>()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer.start()
        AmberStub.install(app)
        BiometricGate.locked.value = false
        // The device can confirm the user (biometrics or its screen lock).
        val bm = Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        bm.setCanAuthenticate(true)
        bm.setAuthenticatorType(Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL)
    }

    @After
    fun tearDown() = server.shutdown()

    /** Lets the main thread run (the app's coroutines post to it) until [cond] holds. */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun waitForText(text: String) =
        until(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Amber's activity covers the app while it answers, as on a device. */
    private fun answerSigner(scenario: ActivityScenario<MainActivity>) {
        until("the request to Amber") { SignerIntents.launcher != null && BiometricGate.suppressed }
        scenario.moveToState(Lifecycle.State.CREATED)
        var answered = false
        scenario.onActivity { answered = AmberStub.answer(it) }
        assertTrue("the app asked Amber", answered)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun theAmberPanelReportsAnUnauthorisedKeyInWords() {
        server.state.allowed.remove(AmberStub.pubkey)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Sign in with Amber").performClick()
            answerSigner(scenario)
            waitForText("This key isn't authorised yet")
            compose.onNodeWithText(AmberStub.pubkey, substring = true).assertIsDisplayed()
            assertTrue(app.auth.value is AuthState.SignedOut)
        }
    }

    @Test
    fun theLockShowsWhenLockedAndUnlockingOpensIt() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Sign in with Amber").performClick()
            answerSigner(scenario)
            until("the sign-in") { app.auth.value is AuthState.SignedIn }
            // Handing off to Amber did not lock; going to the background does.
            assertFalse(BiometricGate.locked.value)
            scenario.moveToState(Lifecycle.State.CREATED)
            assertTrue(BiometricGate.locked.value)
            scenario.moveToState(Lifecycle.State.RESUMED)
            until("the lock screen") {
                compose.onAllNodesWithContentDescription("seq1 Sessions").fetchSemanticsNodes().isNotEmpty()
            }
            waitForText("Unlocking…")
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            until("the unlock") { !BiometricGate.locked.value }
            until("the lock screen to close") {
                compose.onAllNodesWithContentDescription("seq1 Sessions").fetchSemanticsNodes().isEmpty()
            }
        }
    }
}
