/*
 * Picks a screen by variant: 0 and 1 both show PrincipalsScreen, and any other value shows
 * RestoreCosignScreen, each given the host, flag and a back callback.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import net.midevio.sessions.app.AppHost

class PrincipalsScreenLambda1(
    changed: Int,
    val variant: Int,
    val onBack: Function0<*>,
    val host: AppHost,
    val flag: Boolean,
) {

    @Composable
    operator fun invoke() {
        when (variant) {
            0 -> PrincipalsScreen(host, flag) { onBack() }
            1 -> PrincipalsScreen(host, flag) { onBack() }
            else -> RestoreCosignScreen(host, flag) { onBack() }
        }
    }
}
