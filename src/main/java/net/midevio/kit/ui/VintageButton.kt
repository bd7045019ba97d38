/*
 * Draws a pressable label as a cream face stacked on a tinted base. The face is inset from the
 * bottom by the bevel height, so a strip of the base shows beneath it. Pressing shifts the drawing
 * down by the press offset, drops the shadow and switches to the pressed bevel. The ghost variant
 * skips the base and face and draws a hairline outline instead.
 */
package net.midevio.kit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The raised cream button: a face over a darker bevel that sinks by [Seq1Tokens.Component.VintageButton.PressOffset]
 * while pressed. A [ghost] button is an outline in the display colour with no face. Disabled, it
 * shows at half alpha and takes no clicks.
 */
@Composable
fun VintageButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    ghost: Boolean = false,
    onClick: () -> Unit,
) {
    val tokens = Seq1Tokens.Component.VintageButton
    val shape = RoundedCornerShape(Seq1Tokens.Radius.Vintage)
    // Remembered so the press state survives recomposition; the same source goes to clickable with
    // a null indication, so there is no ripple and the sink is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    // Flips to true on press and back on release or cancel, recomposing the button each time.
    val pressed by interaction.collectIsPressedAsState()
    // Height of the base strip left visible under the face.
    val bevel = if (pressed) tokens.BevelPressed else tokens.Bevel
    val face = if (ghost) Color.Transparent else T.VintageFace
    val ink = if (ghost) T.Display else T.VintageInk
    // Modifier order matters: alpha and clickable come before offset, so the hit area stays put
    // while the visuals sink, and padding(bottom) sits between the two backgrounds so the base
    // fills the full box while the face stops short of it.
    Box(
        modifier
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(interaction, null, enabled = enabled, role = Role.Button, onClick = onClick)
            .offset(y = if (pressed) tokens.PressOffset else 0.dp)
            .shadow(if (ghost || pressed) 0.dp else Seq1Tokens.Elevation.Button, shape)
            // The bevel is the ink-tinted base that shows below the face.
            .background(if (ghost) Color.Transparent else T.VintageInk.copy(alpha = 0.45f), shape)
            .padding(bottom = if (ghost) 0.dp else bevel)
            .background(face, shape)
            .then(if (ghost) Modifier.border(Seq1Tokens.Stroke.Hairline, T.Display.copy(alpha = 0.4f), shape) else Modifier)
            .padding(horizontal = tokens.PadX, vertical = tokens.PadY),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = mono(12, FontWeight.Bold, Track.wide), color = ink, textAlign = TextAlign.Center)
    }
}
