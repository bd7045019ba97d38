package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1

// Width of the grab zone around the drawn line.
val GrabWidth = 9.dp

/**
 * A vertical divider: a wider transparent grab zone around a thin line that thickens and takes
 * on the accent while hovered or dragged, with the horizontal resize cursor over the zone.
 * A tap calls [onReset]; a horizontal drag reports each delta to [onDrag] and calls [onDone]
 * when it ends or is cancelled.
 */
@Composable
fun PaneDivider(
    color: Color,
    onDrag: (Float) -> Unit,
    onDone: () -> Unit,
    onReset: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The pointer handlers are keyed on Unit, so they read the latest callbacks through these.
    val onDragCurrent by androidx.compose.runtime.rememberUpdatedState(onDrag)
    val doneCurrent by androidx.compose.runtime.rememberUpdatedState(onDone)
    val resetCurrent by androidx.compose.runtime.rememberUpdatedState(onReset)
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    // Kept apart from hover because the pointer can leave the 9dp zone mid-drag, and the line
    // should stay highlighted until the drag ends or is cancelled.
    var dragging by remember { mutableStateOf(false) }
    // The system horizontal double-arrow resize cursor.
    val cursor = android.view.PointerIcon.getSystemIcon(
        androidx.compose.ui.platform.LocalContext.current,
        android.view.PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW,
    )
    // The grab zone: hover shows the resize cursor and highlights the line. A tap resets;
    // a drag reports its deltas and marks the line as dragged until it ends or is cancelled.
    Box(
        modifier
            .width(GrabWidth)
            .fillMaxHeight()
            .hoverable(interactions)
            .pointerHoverIcon(androidx.compose.ui.input.pointer.PointerIcon(cursor))
            .pointerInput(Unit) { detectTapGestures(onTap = { resetCurrent() }) }
            .pointerInput(Unit) {
                // Cancel also clears the drag state and calls onDone, so every drag that starts is
                // finished exactly once on the caller's side.
                detectHorizontalDragGestures(
                    onDragStart = { dragging = true },
                    onHorizontalDrag = { _, delta -> onDragCurrent(delta) },
                    onDragEnd = { dragging = false; doneCurrent() },
                    onDragCancel = { dragging = false; doneCurrent() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The drawn line is centred in the grab zone, so widening from 1dp to 2dp grows it evenly
        // on both sides.
        Box(
            Modifier
                .width(if (hovered || dragging) 2.dp else 1.dp)
                .fillMaxHeight()
                .background(if (hovered || dragging) Seq1.Teal.copy(alpha = 0.6f) else color),
        )
    }
}
