package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import net.midevio.sessions.app.AppHost

// Re-runs a principal screen when its recompose scope is invalidated; kind 0 is the sign-in screen.
class PrincipalScreenRestart(
    val host: AppHost,
    val action: () -> Unit,
    flags: Int,
    val kind: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // Any kind other than 0 restarts the start screen, so both screens receive the same host
        // and action.
        when (kind) {
            0 -> PrincipalSignInScreen(host, action, composer, updateChangedFlags(49))
            else -> PrincipalStartScreen(host, action, composer, updateChangedFlags(49))
        }
    }
}
