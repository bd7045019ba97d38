package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.Instant
import net.midevio.kit.ui.ModelBadge
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.kit.ui.pulseAlpha
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.core.HealTaskInfo
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionRules
import net.midevio.sessions.core.StateFrame

@Composable fun SessionCard(model: SessionsViewModel, entry: SessionEntry, frame: StateFrame, isSelected: Boolean, isActive: Boolean, isRunning: Boolean, info: HealTaskInfo?, stage: CloseStage?, isHeld: Boolean, pair: Pair<String, DictatePhase>?, onDictate: (String) -> Unit, isDimmed: Boolean = false, badgeNumber: Int? = null) {
    val ts = frame.task_sessions.find { it.session_name == entry.name }
    val importance = entry.origin
    // Name prefixes take priority over origin, and a linked task session only decides the tone
    // when neither matches.
    val tone = when {
        entry.name.startsWith("heal-") -> toneFor(0.20f, 0.40f, 0.02f, 0.03f, Seq1.Amber500)
        entry.name.startsWith("pasn-") || entry.name == "seq1" -> toneFor(0.20f, 0.40f, 0.02f, 0.03f, Seq1.Violet500)
        importance == "owner-inbox" -> toneFor(0.35f, 0.55f, 0.03f, 0.05f, Seq1.Pink400)
        importance == "parked-task-resolved" -> toneFor(0.12f, 0.30f, 0.01f, 0.02f, Seq1.Orange400)
        importance == "parked-task" -> toneFor(0.35f, 0.55f, 0.03f, 0.05f, Seq1.Orange400)
        ts != null -> toneFor(0.20f, 0.40f, 0.02f, 0.03f, Seq1.Blue500)
        else -> CardTone(Seq1.Display.copy(alpha = 0.10f), Seq1.Teal.copy(alpha = 0.50f), Seq1.Display.copy(alpha = 0.02f), Seq1.Teal.copy(alpha = 0.03f))
    }
    val label = frame.labels[entry.name]
    val pulse = if (isActive) pulseAlpha(1100, 0.55f) else 1f

    var didLongPress by remember { mutableStateOf(false) }
    var isTouched by remember { mutableStateOf(false) }

    // The active pulse overrides selection for the border. When the pulse is 1 the alpha is 0.4 +
    // 0.5 = 0.9.
    val borderColor = if (isActive) {
        Seq1.Teal.copy(alpha = 0.4f + pulse * 0.5f)
    } else if (isSelected) {
        tone.borderSelected
    } else if (isDimmed) {
        tone.borderSelected.copy(alpha = tone.borderSelected.alpha * 0.6f)
    } else {
        tone.border
    }
    // For the background, selected and dimmed win over active, which is the reverse of the border
    // order. Dimming keeps 60% of the selected alpha, so 0.03 becomes 0.018.
    val effectiveBgAlpha = when {
        isSelected -> tone.bgSelected
        isDimmed -> tone.bgSelected.copy(alpha = tone.bgSelected.alpha * 0.6f)
        isActive -> Seq1.Teal.copy(alpha = 0.05f)
        else -> tone.bg
    }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(effectiveBgAlpha, R4)
                .border(1.dp, borderColor, R4)
                // Tracks touches and long presses so the click handler can ignore a long press.
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass lets the card see each press before its children
                            // and the click handler. Nothing here consumes the down.
                            val down = awaitFirstDown(pass = androidx.compose.ui.input.pointer.PointerEventPass.Initial)
                            didLongPress = false
                            isTouched = true
                            val longPressVelocityTracker = androidx.compose.ui.input.pointer.util.VelocityTracker()
                            longPressVelocityTracker.addPosition(down.uptimeMillis, down.position)
                            val startUptime = down.uptimeMillis
                            val startPosition = down.position
                            var cancelled = false
                            var up: androidx.compose.ui.input.pointer.PointerInputChange? = null

                            while (true) {
                                val event = awaitPointerEvent(pass = androidx.compose.ui.input.pointer.PointerEventPass.Initial)
                                val anyPressed = event.changes.any { it.pressed }
                                // With a single pointer, lifting it ends the loop here, so `up`
                                // stays null and nothing is consumed.
                                if (!anyPressed) {
                                    isTouched = false
                                    break
                                }
                                // If the original pointer is gone from the event, the first change
                                // stands in for it.
                                val primary = event.changes.firstOrNull { it.id == down.id } ?: event.changes.first()
                                val heldMs = (primary.uptimeMillis - startUptime).toDouble()
                                val moved = primary.position - startPosition
                                val distSq = moved.x * moved.x + moved.y * moved.y
                                val escapeRadius = 14.0 * density
                                val escapeRadiusSq = escapeRadius * escapeRadius
                                // A long press needs at least 600 ms of hold with the pointer
                                // still within 14 dp of where it went down. At density 3 that
                                // radius is 42 px, so the squared limit is 1764.
                                if (!didLongPress && heldMs >= 600 && distSq <= escapeRadiusSq) {
                                    didLongPress = true
                                }

                                longPressVelocityTracker.addPosition(primary.uptimeMillis, primary.position)
                                // Once a long press is seen, tracking stops and the release is
                                // never consumed. didLongPress stays true until the next down, so
                                // the click handler skips this gesture.
                                if (didLongPress) {
                                    cancelled = true
                                    break
                                }
                                // Past 20 dp of travel (52.5 px at density 2.625), a mostly
                                // vertical velocity counts as a scroll, and the gesture is
                                // cancelled.
                                val threshold = 20 * density
                                val thresholdSq = threshold * threshold
                                if (distSq > thresholdSq) {
                                    val velocity = longPressVelocityTracker.calculateVelocity()
                                    val isVertical = kotlin.math.abs(velocity.y) > kotlin.math.abs(velocity.x)
                                    if (isVertical) {
                                        cancelled = true
                                        break
                                    }
                                }
                                // This is reached only while another pointer is still pressed.
                                if (!primary.pressed) {
                                    up = primary
                                    break
                                }
                            }
                            isTouched = false
                            // Only a release that ended the loop without a cancel is consumed.
                            if (!cancelled && up != null) up.consume()
                        }
                    }
                }
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { 
                    // A tap that followed a long press does not open the detail view.
                    if (!didLongPress) {
                        model.view = "detail"
                        model.activeSession = entry
                        model.refreshStatus() 
                    } 
                }
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Row 1: Task content
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (badgeNumber != null) {
                    Text(badgeNumber.toString(), style = mono(11), color = if (isSelected) Seq1.Teal else Seq1.Display.copy(alpha = 0.45f))
                } else {
                    Text("›", style = mono(11), color = Seq1.Display.copy(alpha = 0.30f))
                }
                Spacer(Modifier.width(6.dp))
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { CardTitle(model, entry, label) }
                Spacer(Modifier.width(8.dp))
                NewBadge(isActive)
                val modelName = frame.models[entry.name]
                // The model badge appears only when the name has a known colour. Otherwise, human
                // sessions get the harness tag instead.
                if (modelName != null && Seq1.modelColour(modelName) != null) { ModelBadge(modelName) }
                else if (SessionRules.HUMAN.matches(entry.name)) { HarnessTag(entry) }
                Spacer(Modifier.width(10.dp))
                StatusLamp(model, entry, frame, !isRunning, isHeld, pair)
                
                // Relative age of the session, refreshed by the view model's clock.
                val now by model.clock.collectAsStateWithLifecycle()
                // An unparseable created time gives an empty age. A negative difference from clock
                // skew shows as 0s. For example, 7200 s shows "2h ago" and 90000 s shows "1d ago".
                val age = runCatching { Instant.parse(entry.created).toEpochMilli() }.getOrNull()?.let { createdMs ->
                    val duration = (now - createdMs) / 1000
                    val seconds = if (duration < 0) 0 else duration
                    if (seconds < 60) "${seconds}s ago"
                    else if (seconds < 3600) "${seconds / 60}m ago"
                    else if (seconds < 86400) "${seconds / 3600}h ago"
                    else "${seconds / 86400}d ago"
                } ?: ""
                // The fixed 56 dp width keeps the age column aligned across cards, whatever the
                // text length.
                Text(age, style = mono(10), color = Seq1.Display.copy(alpha = 0.30f), textAlign = TextAlign.End, maxLines = 1, modifier = Modifier.width(56.dp).padding(start = 8.dp))
            }

            // Row 2: Session name (monospaced, indented to the title), visible only when a distinct label is shown
            Text(
                entry.name,
                style = mono(9),
                color = Seq1.Display.copy(alpha = 0.30f),
                modifier = Modifier.padding(start = 16.dp).alpha(if (label != null && label != entry.name && !entry.name.startsWith("heal-") && !entry.name.startsWith("pasn-")) 1f else 0f)
            )

            // Row 3: Flags (Task badges)
            if (ts != null) { TaskBadge("${ts.task_system}:${ts.task_id}".uppercase(), Seq1.Teal, isPrimary = true) }
                else if (info != null && entry.name.startsWith("heal-")) { TaskBadge("${info.system}: ${info.title}", Seq1.Amber400, isPrimary = false, isAlert = true) }

            // Row 4: Actions (Inline)
            ActionBar(model, entry, stage, pair) { onDictate(it.name) }
        }
    }
