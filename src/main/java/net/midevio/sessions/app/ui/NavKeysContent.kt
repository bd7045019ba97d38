/*
 * Renders NavKeys with the two captured flags when invoked from composition.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

class NavKeysContent(changed: Int, val bareNmOwnsArrows: Boolean, val windowFocused: Boolean) {
    @Composable
    operator fun invoke() {
        NavKeys(bareNmOwnsArrows, windowFocused)
    }
}
