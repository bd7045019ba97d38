/*
 * Groups a card's border and background colours, each with a selected variant.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.graphics.Color

data class CardTone(
    val border: Color,
    val borderSelected: Color,
    val bg: Color,
    val bgSelected: Color,
)
