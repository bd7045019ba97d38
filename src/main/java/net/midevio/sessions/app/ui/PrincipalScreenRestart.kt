package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.AppHost

// Re-runs a principal screen when its recompose scope is invalidated; kind 0 is the sign-in screen.
class PrincipalScreenRestart(
    val host: AppHost,
    val action: () -> Unit,
    flags: Int,
    val kind: Int,
) {

    @Composable
    operator fun invoke() {
        // Any kind other than 0 restarts the start screen, so both screens receive the same host
        // and action.
        when (kind) {
            0 -> PrincipalSignInScreen(host, action)
            else -> PrincipalStartScreen(host, action)
        }
    }
}
