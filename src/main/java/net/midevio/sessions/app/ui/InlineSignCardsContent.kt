/*
 * Declares a composable taking a channel id and modifier; its body emits no UI.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun InlineSignCards(channelId: String, modifier: Modifier = Modifier) {
}
