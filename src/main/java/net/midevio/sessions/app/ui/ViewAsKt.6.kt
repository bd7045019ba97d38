package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost

/** The floating identity pill: who you are viewing as and, while acting, how much longer you
 *  have. Tapping opens the view-as sheet; holding the pill goes straight back. */
@Composable
fun BoxScope.ViewAsPill(
    host: AppHost, va: ViewAs.Active, now: Long,
) {
    val scope = rememberCoroutineScope()
    // Sheet and act-flow state start over for every new view.
    var sheetOpen by remember(va.viewId) { mutableStateOf(false) }
    var actArmed by remember(va.viewId) { mutableStateOf(false) }
    var actReason by remember(va.viewId) { mutableStateOf("") }
    var actError by remember(va.viewId) { mutableStateOf("") }
    var actSubmitting by remember(va.viewId) { mutableStateOf(false) }
    // Drag offset. Survives recomposition so a clock tick does not reset the drag.
    val offset = remember { mutableStateOf(IntOffset.Zero) }
    // The accent depends on the time, so it is read again on every clock tick.
    val accent = va.colour(now)
    // Takes the first word of the label, so "Ana Lopez" gives "Ana". A blank label, or one
    // starting with a space, gives "them".
    val who = va.label.substringBefore(' ').ifBlank { "them" }
    Box(
        Modifier.align(Alignment.BottomStart).navigationBarsPadding()
            .padding(start = 14.dp, bottom = 18.dp).offset { offset.value }
            .pointerInput(Unit) {
                // Deltas are cut to whole pixels, so a 2.6 px move adds only 2 and slow drags
                // trail the finger slightly.
                detectDragGestures(
                    onDrag = { change, delta ->
                        change.consume()
                        offset.value = IntOffset(
                            offset.value.x + delta.x.toInt(), offset.value.y + delta.y.toInt(),
                        )
                    },
                )
            }
            .border(2.dp, accent, RoundedCornerShape(24.dp))
            .background(Seq1.Stone950, RoundedCornerShape(24.dp))
            .combinedClickable(
                onLongClick = { scope.launch { host.exitViewAs() } },
                onClick = { sheetOpen = true },
            )
            .padding(start = 5.dp, top = 5.dp, end = 12.dp, bottom = 5.dp)
            .semantics { contentDescription = va.pillDescription }
            .testTag("view-as-pill"),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier.size(26.dp).background(accent, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The initial sits on the accent in the pill's dark colour.
                Text(va.initials, Modifier.testTag("view-as-initials"), Seq1.Stone950, style = mono(10, FontWeight.Bold))
            }
            // An open acting window takes priority over the mode. The check is strict, so at
            // actUntil == now the pill already shows the mode.
            Text(
                if (va.actUntil > now) "Acting · ${countdown(va.actUntil, now)}"
                else if (va.mode == "support") "Support" else "Preview",
                Modifier.testTag("view-as-pill-text"), accent, style = mono(11, FontWeight.Bold),
            )
        }
    }

    if (sheetOpen) {
        // Tapping outside closes the sheet and disarms the act flow but keeps the typed reason and
        // any error.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f), RectangleShape)
                .clickable { sheetOpen = false; actArmed = false }
                .testTag("view-as-scrim"),
        )
        Column(
            Modifier.align(Alignment.BottomCenter).widthIn(max = 520.dp).fillMaxWidth().navigationBarsPadding()
                .background(Seq1.Stone900, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .border(1.dp, accent.copy(alpha = 0.6f), RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .clickable(enabled = false) {}
                .padding(16.dp)
                .testTag("view-as-sheet"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Viewing as ${va.label}", Modifier.testTag("view-as-title"), Seq1.Display.copy(alpha = 0.9f), style = mono(13, FontWeight.Bold))
            // The mode in words: what you can do here.
            Text(
                when {
                    // This uses the same strict test as the pill, so the pill and the sheet always
                    // agree on whether acting is on.
                    va.actUntil > now -> "Acting as them · ${countdown(va.actUntil, now)} left · every action is logged"
                    va.mode == "support" -> "Support · their own space, read-only"
                    else -> "Preview · your box, through their access, read-only"
                },
                Modifier.testTag("view-as-mode"),
                accent,
                style = mono(11),
            )

            if (!actArmed) {
                // The sheet closes at once; leaving the view finishes in the background.
                PButton("← BACK TO ME", testTag = "view-as-back", accent = Seq1.Teal,
                    onClick = {
                        sheetOpen = false
                        scope.launch { host.exitViewAs() }
                    })
                // No second act while an acting window is still open.
                if (!(va.actUntil > now)) {
                    // This button is never shown while an acting window is open.
                    PButton("ACT AS ${who.uppercase()}…", testTag = "view-as-act", accent = ViewAs.ACTING,
                        onClick = {
                            actArmed = true
                            actError = ""
                        })
                }
                Text("Tip: hold the pill to go straight back.", color = Seq1.Display.copy(alpha = 0.45f), style = mono(10))
            } else {
                Text("Act as $who?", color = Seq1.Display.copy(alpha = 0.9f), style = mono(13, FontWeight.Bold))
                Text("You will be able to send and close chats as $who. It is logged with your reason, and ends after 15 minutes or when you go back.", color = Seq1.Display.copy(alpha = 0.7f), style = mono(11))
                PField(actReason, { actReason = it }, "Reason, e.g. they asked me to fix a stuck chat",
                    testTag = "view-as-reason")
                if (actError.isNotBlank()) Text(actError, Modifier.testTag("view-as-problem"), Seq1.Amber300, style = mono(11))
                // The reason counts only after trimming and needs at least 10 characters, so "
                // stuck   " (5 once trimmed) keeps the confirm button disabled.
                val reasonOk = actReason.trim().length >= 10
                PButton("ACT AS ${who.uppercase()}", enabled = !actSubmitting && reasonOk,
                    testTag = "view-as-act-confirm", accent = ViewAs.ACTING, onClick = {
                        // One tap, one request: the button stays disabled until the answer is in.
                        actSubmitting = true
                        scope.launch {
                            // The same trimmed text that passed the length check is sent. A null
                            // answer means the act was accepted; any other value is the message to
                            // show.
                            val problem = host.actAs(actReason.trim())
                            // Cleared before branching so the button is enabled again whether the
                            // request succeeded or failed.
                            actSubmitting = false
                            if (problem == null) {
                                // The typed reason is kept after success; it resets only when the
                                // view changes.
                                actArmed = false
                                sheetOpen = false
                            } else {
                                // The sheet stays open and armed so the reason can be edited and
                                // sent again.
                                actError = problem
                            }
                        }
                    })
                // Leaves the reason in place, so arming again shows the earlier text.
                PButton("STAY READ-ONLY", testTag = "view-as-stay", accent = Seq1.Display.copy(alpha = 0.6f),
                    onClick = { actArmed = false; actError = "" })
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}
