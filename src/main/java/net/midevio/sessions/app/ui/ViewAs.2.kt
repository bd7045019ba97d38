package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.min
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.warmBreathe
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionEntry

@Composable
fun RowScope.Cell(
    vector: ImageVector?,
    label: String,
    color: Color,
    modifier: Modifier = Modifier.weight(1f),
    bg: Color = Color.Transparent,
    customContent: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    contentDescription: String = label,
    onClick: () -> Unit,
) {
    // Hover is tracked explicitly: while hovered (and enabled) the tint brightens
    // and a transparent cell gets a faint teal fill.
    val hover = remember { MutableInteractionSource() }
    // The clickable below uses the same interaction source, so hover tracking and the ripple see
    // the same interactions.
    val hovered by hover.collectIsHoveredAsState()
    val textTint =
        if (hovered && enabled) color.copy(alpha = min(1f, color.alpha + 0.35f))
        else color
    val fill =
        if (hovered && enabled && bg == Color.Transparent) Seq1.Teal.copy(alpha = 0.05f)
        else bg
    Column(
        modifier =
            modifier
                .fillMaxHeight()
                .background(fill, RectangleShape)
                .hoverable(hover)
                .clickable(
                    interactionSource = hover,
                    indication = ripple(color = Color.Unspecified),
                    enabled = enabled,
                    onClick = onClick,
                )
                .semantics { this.contentDescription = contentDescription }
                .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box(
            modifier = Modifier.size(16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Custom content takes priority over the vector. If both are null, the empty 16dp box
            // still keeps the labels aligned.
            if (customContent != null) {
                customContent()
            } else {
                vector?.let {
                    Icon(
                        it,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = textTint,
                    )
                }
            }
        }
        Text(label, color = textTint, style = mono(9, tracking = Track.widest))
    }
}

/**
 * "chat" affordance; a tap opens the chat for this entry.
 */
@Composable
fun RowScope.ChatHoldCell(model: SessionsViewModel, entry: SessionEntry) {
    val base = Seq1.Teal
    Column(
        modifier =
            Modifier.weight(1f)
                .fillMaxHeight()
                .pointerInput(entry.name) {
                    detectTapGestures(onTap = { model.openChat(entry) })
                }
                .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(
            Ic.Chat,
            contentDescription = "Open chat",
            modifier = Modifier.size(16.dp),
            tint = base.copy(alpha = 0.6f),
        )
        Text("CHAT", color = base.copy(alpha = 0.6f), style = mono(9, tracking = Track.widest))
    }
}

/**
 * Close control: label and colours follow the close stage, and while the
 * cell is held it shows "HOLD…" in amber.
 */
@Composable
fun RowScope.CloseCell(model: SessionsViewModel, entry: SessionEntry, stage: CloseStage?) {
    var armed by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    val holdProgress = remember { mutableStateOf(0L) }

    // A null stage means no close is in progress. Every enum stage must have a branch here,
    // because the `when` is used as an expression.
    val (baseLabel, color, background) = when (stage) {
        null -> Triple("CLOSE", Seq1.Display.copy(alpha = 0.3f), Color.Transparent)

        CloseStage.CLOSING -> Triple(
            "CLOSING",
            Seq1.Teal.copy(alpha = warmBreathe() * 0.7f + 0.2f),
            Seq1.Teal.copy(alpha = 0.05f),
        )

        CloseStage.ARMED -> Triple(
            "SURE?",
            Seq1.Red400,
            Seq1.Red400.copy(alpha = 0.10f),
        )

        CloseStage.FORCE -> Triple(
            "KILL?",
            Seq1.Red300,
            Seq1.Red400.copy(alpha = 0.20f),
        )
    }

    // Keyed by entry.name, so the gesture detector restarts when the row shows a different entry.
    // This modifier replaces Cell's default weight, so it carries weight(1f) itself.
    val holdModifier = Modifier.weight(1f).pointerInput(entry.name) {
        detectTapGestures(
            onPress = {
                pressed = true
                tryAwaitRelease()
                pressed = false
                armed = false
            },
            onLongPress = {
                armed = true
                model.closeEntry(entry, holdProgress)
            },
        )
    }

    Cell(
        Ic.X,
        if (armed) "HOLD…" else baseLabel,
        if (armed) Seq1.Amber400 else color,
        holdModifier,
        background,
        onClick = {
            if (holdProgress.value > 0L) {
                holdProgress.value = 0L
            } else model.requestClose(entry)
        },
    )
}
