/*
 * Draws a level meter as a 12 dp red ring, whose scale and alpha follow level directly with no
 * animation, over a fixed 12 dp dot.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1

// A ring that grows and brightens with the level around a fixed dot.
@Composable
fun PulseRing(level: Float) {
    Box(contentAlignment = Alignment.Center) {
        // A level of 0 gives scale 1 and alpha 0.25; a level of 1 gives scale 2.4 and alpha 0.8.
        Box(Modifier.size(12.dp)
            .scale(1f + 1.4f * level)
            .alpha(0.25f + level * 0.55f)
            .background(Seq1.Red400, CircleShape))
        Box(Modifier.size(12.dp).background(Seq1.Red400, CircleShape))
    }
}
