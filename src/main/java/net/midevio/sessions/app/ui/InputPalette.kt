package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color

/**
 * The composer's colours: text, cursor, line (its border), placeholder and mic, then the send
 * button's fill ([action], the cursor colour unless given) and its arrow ([onAction]).
 */
data class InputPalette(
    val text: Color,
    val cursor: Color,
    val line: Color,
    val placeholder: Color,
    val mic: Color,
    val action: Color = cursor,
    val onAction: Color = Color.Black,
)
