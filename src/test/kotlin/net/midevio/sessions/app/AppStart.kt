package net.midevio.sessions.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import net.midevio.kit.ui.AuthState
import net.midevio.stubs.AmberStub
import net.midevio.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README, "The start"): `mvn -B test -Dtest=AppStart`. The stub server starts
 * with its seed on 127.0.0.1, the real SessionsApp and MainActivity start under Robolectric, the
 * signed-out screen shows, the sign-in goes through the Amber stand-in, and the session list
 * comes. Both screens are written to target/screens/ (signed-out.png, sessions.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer.start()
        try {
            val app = ApplicationProvider.getApplicationContext<SessionsApp>()
            AmberStub.install(app)
            val drive = AppDriver(compose, app)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                drive.waitFor(hasText("Sign in with Amber"))
                drive.screenshot(scenario, "signed-out")
                compose.onNodeWithText("Sign in with Amber").performClick()
                drive.answerAmber(scenario)
                drive.until("the sign-in") { app.auth.value is AuthState.SignedIn }
                drive.waitFor(hasText("Release notes"))
                drive.screenshot(scenario, "sessions")
            }
        } finally {
            server.shutdown()
        }
    }
}
