package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.kit.ui.LoginScreen
import net.midevio.sessions.app.SessionsApp

/** The signed-out app: the kit's sign-in screen over the app's Amber sign-in. */
@Composable
fun SignedOutScreen(app: SessionsApp) {
    LoginScreen(app.signIn, false)
}
