/*
 * Picks one of three screens for the signed-out app, checked in order. The principal app is shown
 * while PrincipalSession.state holds a session, then the first-run screen while a step is chosen,
 * and otherwise the sign-in screen with two first-run buttons below it.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.ui.LoginScreen
import net.midevio.sessions.app.SessionsApp

/**
 * The signed-out app. The owner signs in with Amber (the kit's sign-in screen); a principal makes
 * a key or uses one (the first run), and once signed in sees the principal's app.
 */
@Composable
fun SignedOutScreen(app: SessionsApp) {
    val principal by PrincipalSession.state.collectAsStateWithLifecycle()
    // Kept with rememberSaveable, so the chosen step survives configuration changes such as
    // rotation.
    val firstRun = rememberSaveable { mutableStateOf<FirstRunStep?>(null) }
    val start = firstRun.value
    when {
        // Back clears the principal session. If a first-run step is still set, that clear lands on
        // the step's screen rather than sign-in.
        principal != null -> PrincipalRoot(app, onBack = { PrincipalSession.state.value = null })
        // The back callback clears the step, which returns to sign-in.
        start != null -> PrincipalStartScreen(app, { firstRun.value = null }, start)
        else -> Box(Modifier.fillMaxSize()) {
            LoginScreen(app.signIn, false)
            Row(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Making a key starts at the Words step, and using one starts at Existing.
                FirstRunMakeAction { firstRun.value = FirstRunStep.Words }
                FirstRunUseAction { firstRun.value = FirstRunStep.Existing }
            }
        }
    }
}
