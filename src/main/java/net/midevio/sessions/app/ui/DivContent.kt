/*
 * Holds a colour and renders a Div in it when composed.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class DivContent(
    private val color: Color,
) {
    @Composable
    public fun Content() {
Div(color)
    }
}
