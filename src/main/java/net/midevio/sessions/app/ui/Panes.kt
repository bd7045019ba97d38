package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.PaneSlot
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.SessionRules

/** The pane's brightness flash: it rises when [active] turns on and fades back (see [flashPane]). */
@Composable
fun rememberPaneFlash(active: Boolean): State<Float> {
    val flash = remember { Animatable(0f) }
    val first = remember { mutableStateOf(true) }
    LaunchedEffect(active) { flashPane(active, flash, first) }
    return flash.asState()
}

/** A divider between two panes takes on the teal of the brighter flash beside it. */
fun dividerColour(left: Float, right: Float): Color =
    lerp(Seq1.Display.copy(alpha = 0.08f), Seq1.Teal.copy(alpha = 0.6f), (maxOf(left, right) / 0.3f).coerceIn(0f, 1f))

/** Draws the pane's flash rules over its content (see [ActiveRegionDrawContent]). */
fun Modifier.paneFrame(flash: State<Float>, leading: Boolean = false, trailing: Boolean = false): Modifier =
    drawWithContent(ActiveRegionDrawContent(flash, leading, trailing))

/** A press anywhere in this pane makes [region] the active region that the keys act on. */
fun Modifier.marksRegion(region: () -> Region): Modifier = composed {
    val latest = remember { mutableStateOf(region) }
    latest.value = region
    pointerInput(Unit) { awaitPointerEventScope { trackRegionPresses(latest) } }
}

/** A press anywhere in this pane runs [onPress] (the latest one given). */
private fun Modifier.focusOnPress(onPress: () -> Unit): Modifier = composed {
    val latest = remember { mutableStateOf(onPress) }
    latest.value = onPress
    pointerInput(Unit) { awaitPointerEventScope { marksPaneFocusHandler(latest) } }
}

/**
 * The panes side by side, in the order of [slots]: each with its number, a chat/terminal toggle
 * for chat sessions, and the session's chat or terminal. Terminal panes get the wider share.
 */
@Composable
fun MultiPaneRow(model: SessionsViewModel, slots: List<PaneSlot>, selected: String?, region: Region, modifier: Modifier) {
    Row(modifier) {
        slots.forEachIndexed { index, slot ->
            if (index > 0) Div(Seq1.Display.copy(alpha = 0.08f))
            val focused = slot.session == selected
            val flash = rememberPaneFlash(focused && region != Region.LIST)
            // Sessions that are not chat sessions always show their terminal.
            val terminal = slot.terminal || !SessionRules.isClaudeN(slot.session)
            val header: @Composable () -> Unit = {
                Row {
                    PaneNumber(index + 1, focused)
                    if (SessionRules.isClaudeN(slot.session)) {
                        PaneModeToggle(slot.terminal, remember(model, slot) { PaneModeAction(0, model, slot, slot.terminal) })
                    }
                }
            }
            Box(
                Modifier
                    .weight(if (terminal) 460f else 340f)
                    .fillMaxHeight()
                    .testTag("pane-${index + 1}")
                    .semantics { contentDescription = "Pane ${index + 1}: ${slot.session}" }
                    .focusOnPress { model.focusPane(slot.session) }
                    .marksRegion { if (terminal) Region.TERMINAL else Region.CHAT }
                    .paneFrame(flash, trailing = index == slots.lastIndex),
            ) {
                if (terminal) TerminalView(model, slot.session, false, {}, false, null, header)
                else ChatView(model, slot.session, false, {}, header)
            }
        }
    }
}

/** The pane's number, teal while it holds the focus. */
@Composable
fun PaneNumber(number: Int, focused: Boolean) {
    Text(
        "$number",
        Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (focused) Seq1.Teal else Seq1.Display.copy(alpha = 0.45f),
        style = mono(11, FontWeight.Bold),
    )
}

/** Switches a chat session's pane between its chat ([on] false) and its terminal ([on] true). */
@Composable
fun PaneModeToggle(on: Boolean, onToggle: () -> Unit) {
    Text(
        if (on) "CHAT" else "TERM",
        Modifier
            .semantics { contentDescription = if (on) "Show this session as chat" else "Show this session as terminal" }
            .clickable(onClick = onToggle)
            .border(1.dp, Seq1.Display.copy(alpha = 0.2f), R4)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Seq1.Display.copy(alpha = 0.6f),
        style = mono(9, tracking = Track.x2),
    )
}
