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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** J03's Amber sign-in and J04's lock, through MainActivity against the stub server and the Amber stand-in. */
@RunWith(RobolectricTestRunner::class)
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
        val bm = shadowOf(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
        bm.setCanAuthenticate(true)
        bm.setAuthenticatorType(Authenticators.BIOMETRIC_WEAK or Authenticators.DEVICE_CREDENTIAL)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Amber's activity covers the app while it answers, as on a device. */
    private fun answerSigner(scenario: ActivityScenario<MainActivity>) {
        compose.waitUntil(15_000) { SignerIntents.launcher != null && BiometricGate.suppressed }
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
            compose.waitUntil(15_000) { app.auth.value is AuthState.SignedIn }
            // Handing off to Amber did not lock; going to the background does.
            assertFalse(BiometricGate.locked.value)
            scenario.moveToState(Lifecycle.State.CREATED)
            assertTrue(BiometricGate.locked.value)
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(15_000) {
                compose.onAllNodesWithContentDescription("seq1 Sessions").fetchSemanticsNodes().isNotEmpty()
            }
            waitForText("Unlocking…")
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.waitUntil(15_000) { !BiometricGate.locked.value }
            compose.waitUntil(15_000) {
                compose.onAllNodesWithContentDescription("seq1 Sessions").fetchSemanticsNodes().isEmpty()
            }
        }
    }
}
