/*
 * Holds one LinkedText call's arguments, its modifier included, and replays the call. The
 * suppression lets it build Color and TextOverflow from raw values through their internal
 * constructors.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

class LinkedTextWithModifier(
    @JvmField val text: String,
    @JvmField val style: TextStyle,
    @JvmField val color: Long,
    @JvmField val modifier: Modifier,
    @JvmField val firstInt: Int,
    @JvmField val secondInt: Int,
    @JvmField val changed: Int,
    @JvmField val defaultFlags: Int,
) {
    @Composable
    operator fun invoke() {
        // toULong keeps the Long's bits, so a packed colour comes back unchanged.
        LinkedText(text, style, Color(color.toULong()), modifier, firstInt, TextOverflow(secondInt))
    }
}
