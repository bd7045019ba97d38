package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.BoxActionResult
import net.midevio.sessions.core.BoxRecovery
import net.midevio.sessions.core.BoxStatus
import net.midevio.sessions.core.RescueRelay

/**
 * Rounded outline used by the card's border; being internal, it is visible to other code in this
 * module.
 */
internal val BoxShape = RoundedCornerShape(10.dp)

/**
 * Card that shows the box's phase, its signals and, while the box is unhealthy or the list was
 * opened, one button per recovery action. A press moves through arm, confirm, sign with the host
 * signer, check the signed event, then send through the relay on the IO dispatcher; onChanged is
 * called only after the relay returns a result.
 */
@Composable
internal fun BoxRecoveryCard(
    host: AppHost,
    relay: RescueRelay,
    status: BoxStatus,
    nowSecs: Long,
    onChanged: () -> Unit,
) {
    // Scope tied to this composition; the send coroutine launched from a click is cancelled if the
    // card leaves the composition.
    val scope = rememberCoroutineScope()
    // Once opened by the ACTIONS toggle it stays open; nothing in this card sets it back to false,
    // so the list remains visible after the box turns healthy.
    var expanded by remember { mutableStateOf(false) }
    // Two-tap arming: the first tap asks for confirmation, the second acts.
    var armed by remember { mutableStateOf<String?>(null) }
    // Result of the last action: the text and whether it reports a problem, which picks the amber
    // colour and the box-problem test tag.
    var line by remember { mutableStateOf<Pair<String, Boolean>?>(null) } // text, problem
    // True from the confirming tap until the relay call returns or fails; it disables every action
    // button, so one action at most is in flight.
    var busy by remember { mutableStateOf(false) }
    // The rescue password from a finished action, shown selectable.
    var secret by remember { mutableStateOf<String?>(null) }
    // Disarm after eight seconds without a second tap.
    LaunchedEffect(armed) {
        // Keyed on armed: arming a different action restarts the effect and the full eight-second
        // wait, and a null key does nothing.
        if (armed != null) {
            delay(8_000)
            // Confirming sets armed to null, which changes the key and cancels this coroutine
            // before it reaches here.
            armed = null
        }
    }
    // Read once per composition; it gates the action list, the held-press note and the healthy-box
    // warning on CONFIRM.
    val healthy = status.healthy
    // A missing phase becomes "unknown", which falls into every else branch below: amber colour,
    // "?" and "Unknown."
    val phase = status.s("phase") ?: "unknown"
    // suspect, degraded and auto_pressed share a dimmed text colour, healthy is teal, and every
    // other phase, including down and unknown, is amber.
    val phaseColor =
        when (phase) {
            "suspect",
            "degraded",
            "auto_pressed",
            -> Seq1.Display.copy(alpha = 0.7f)
            "healthy" -> Seq1.Teal
            else -> Seq1.Amber300
        }

    // The border reuses the phase colour at 40% alpha, so the outline changes with the phase.
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .border(1.dp, phaseColor.copy(alpha = 0.4f), BoxShape)
                .padding(12.dp)
                .testTag("box-card"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A missing server_ip leaves nothing after the dot; weight(1f) gives the title the
            // rest of the row, so it ellipsizes instead of pushing the phase dot out.
            Text(
                "THIS BOX · ${status.s("server_ip") ?: ""}",
                color = Seq1.Display.copy(alpha = 0.9f),
                style = mono(13, FontWeight.Bold),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Short word for the dot; any phase not listed shows "?".
            val phaseWord =
                when (phase) {
                    "suspect" -> "CHECKING"
                    "needs_dana" -> "NEEDS YOU"
                    "down" -> "DOWN"
                    "degraded" -> "ALIVE"
                    "healthy" -> "UP"
                    "auto_pressed" -> "PRESSED"
                    else -> "?"
                }
            StateDot(phaseWord, phaseColor, Modifier.testTag("box-phase"))
        }
        // The phase in a sentence.
        val words =
            when (phase) {
                "suspect" -> "Not answering from outside. The box gets a few minutes to fix itself (tunnel, Sessions)."
                "needs_dana" -> "Still down. Your tap: the suggested action is highlighted."
                "down" -> "Gone: no answer from outside, no heartbeat, no ping. The relay presses the power button once."
                "degraded" -> "Not answering from outside, but the box itself is alive. A reset would not help; nothing is pressed."
                "healthy" -> "Answering normally."
                "auto_pressed" -> "The relay pressed the power button. Waiting for the box to come back."
                else -> "Unknown."
            }
        Text(
            words,
            color = Seq1.Display.copy(alpha = 0.75f),
            style = mono(11),
            modifier = Modifier.testTag("box-phase-words"),
        )
        // The signals behind the phase.
        val canaryOk = (status.at("canary", "ok") as? JsonPrimitive)?.booleanOrNull
        // Outside reachability: "ok", "down N min" when down_since is a number, bare "down" when
        // it is not, and "?" when the ok flag is missing or not a boolean.
        val canary =
            when (canaryOk) {
                true -> "ok"
                false -> {
                    val since = (status.at("canary", "down_since") as? JsonPrimitive)?.longOrNull
                    // Whole minutes since down_since, clamped at zero so a down_since later than
                    // nowSecs shows 0 min; e.g. nowSecs 1000 and since 700 give 300 s, so "down 5
                    // min".
                    val minutes = since?.let { ((nowSecs - it).coerceAtLeast(0) / 60) }
                    "down${minutes?.let { " $it min" } ?: ""}"
                }
                null -> "?"
            }
        // A value that is not a primitive gives null through the safe cast, and a non-number gives
        // null through longOrNull; both show as "never".
        val heartbeatAge = (status.at("heartbeat", "age_secs") as? JsonPrimitive)?.longOrNull
        // Under 90 s shows seconds, under 5400 s whole minutes, beyond that whole hours, all
        // truncated; e.g. 125 gives "2 min ago" and 7300 gives "2 h ago".
        val heartbeat =
            when {
                heartbeatAge == null -> "never"
                heartbeatAge < 90 -> "$heartbeatAge s ago"
                heartbeatAge < 5400 -> "${heartbeatAge / 60} min ago"
                else -> "${heartbeatAge / 3600} h ago"
            }
        val ping = (status.at("ping", "ok") as? JsonPrimitive)?.booleanOrNull
        // Three states: true shows "ok", false "none", missing or non-boolean "n/a".
        val pingWord = if (ping == true) "ok" else if (ping == false) "none" else "n/a"
        Text(
            "outside $canary · heartbeat $heartbeat · ping $pingWord · power " +
                "${status.s("robot", "operating_status") ?: "?"}",
            color = Seq1.Display.copy(alpha = 0.55f),
            style = mono(10),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.testTag("box-signals"),
        )
        // Why the relay holds back the automatic press while the box is not healthy.
        status.s("auto", "blocked")?.takeIf { !healthy }?.let { refusal ->
            Text(
                "Automatic press held: $refusal",
                color = Seq1.Display.copy(alpha = 0.55f),
                style = mono(10),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("box-auto-blocked"),
            )
        }
        // A missing mode becomes "?", so the shadow banner only appears when the relay reports
        // mode "shadow".
        if ((status.s("mode") ?: "?") == "shadow") {
            Text(
                "SHADOW MODE: actions are checked, never sent.",
                color = Seq1.Lilac,
                style = mono(10, FontWeight.Bold),
            )
        }

        // An unhealthy box always shows the actions; a healthy one shows them only after the
        // toggle below sets expanded.
        if (!healthy || expanded) {
            sortedActions(BoxRecovery.ACTIONS, status).forEach { option ->
                val id = option.id
                // Order matters: a disruptive action that is also recommended gets Tone.Main, not
                // Tone.Danger.
                val tone =
                    when {
                        // The suggested action is highlighted; disruptive ones look dangerous.
                        id == status.s("recommended_action") -> Tone.Main
                        BoxRecovery.disruptive(id) -> Tone.Danger
                        else -> Tone.Plain
                    }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The label reads CONFIRM only for the armed id, so tapping another action
                    // moves the arming instead of sending anything.
                    RecoverButton(
                        label = if (armed == id) "CONFIRM" else option.label,
                        testTag = "box-action-$id",
                        tone = tone,
                        enabled = !busy,
                        onClick = {
                            if (busy) return@RecoverButton
                            if (armed != id) {
                                // First tap, or a tap on an action other than the armed one, only
                                // arms; nothing is signed or sent.
                                armed = id
                                return@RecoverButton
                            }
                            armed = null
                            busy = true
                            line = "Waiting for Amber…" to false
                            scope.launch {
                                // Everything that can throw is inside
                                // the Result: the line must always say
                                // what happened.
                                val outcome =
                                    runCatching {
                                        // Getting the signer sits inside runCatching, so anything
                                        // it throws ends in the onFailure line rather than
                                        // escaping the coroutine.
                                        val signer = host.hostSigner()
                                        // Built from the owner's pubkey, the action id, the
                                        // relay's challenge and the current time in seconds; a
                                        // missing server_ip or challenge becomes an empty string.
                                        // override is true only for a disruptive action while
                                        // status reports healthy, the same case the CONFIRM hint
                                        // warns about.
                                        val unsigned =
                                            BoxRecovery.unsignedAction(
                                                ownerPk = signer.pubkey,
                                                action = id,
                                                serverPk = status.s("server_ip") ?: "",
                                                challenge = status.s("challenge") ?: "",
                                                now = System.currentTimeMillis() / 1000,
                                                override = status.healthy &&
                                                    BoxRecovery.disruptive(id),
                                            )
                                        // Signing comes first and the check second; if checkSigned
                                        // throws, runCatching catches it and the relay is never
                                        // called.
                                        val signed = signer.signEvent(unsigned)
                                        // Check the signed event against what was
                                        // asked for before sending it.
                                        BoxRecovery.checkSigned(
                                            signedJson = signed,
                                            unsignedJson = unsigned,
                                        )
                                        // Updated mid-coroutine so the user sees progress once
                                        // signing and the check are done.
                                        line = "Sending to Hetzner…" to false
                                        // Only the relay call moves to the IO dispatcher; the
                                        // state writes before and after it stay on the scope's
                                        // dispatcher.
                                        withContext(Dispatchers.IO) {
                                            relay.boxAction(signed)
                                        }
                                    }
                                // Cleared before either branch, so the buttons come back after
                                // success and failure alike.
                                busy = false
                                outcome.onSuccess { result ->
                                    // Every outcome ends in a line the user sees.
                                    when (result) {
                                        is BoxActionResult.Done -> {
                                            // Relay calls joined with " ; " for the result line,
                                            // e.g. two calls show as "a ; b".
                                            val calls = result.calls.joinToString(" ; ")
                                            line =
                                                if (result.dryRun) {
                                                    "Shadow mode: checked, not sent ($calls)." to false
                                                } else {
                                                    "Sent: $calls. Watch the status." to false
                                                }
                                            // Replaces any earlier password; a null password hides
                                            // the selectable text.
                                            secret = result.rescuePassword
                                        }
                                        is BoxActionResult.Refused -> {
                                            // The refusal reason is shown as a problem, in amber
                                            // with the box-problem tag.
                                            line = result.reason to true
                                        }
                                    }
                                    // Runs after Done and Refused alike, but not when the attempt
                                    // threw.
                                    onChanged()
                                }.onFailure {
                                    // A throwable without a message falls back to "Not sent.".
                                    line = (it.message ?: "Not sent.") to true
                                }
                            }
                        },
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        when {
                            // Most specific hint first: an armed disruptive action on a healthy
                            // box warns that it acts anyway, then the plain armed hint, then the
                            // suggestion, then the description.
                            armed == id && healthy && BoxRecovery.disruptive(id) ->
                                "The box is answering. Tap CONFIRM to ${option.label.lowercase()} it anyway."
                            armed == id -> "Tap CONFIRM, then approve in Amber. ${option.says}"
                            id == status.s("recommended_action") -> "Suggested. ${option.says}"
                            else -> option.says
                        },
                        color = if (armed == id) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.5f),
                        style = mono(10),
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).testTag("box-action-says-$id"),
                    )
                }
            }
        } else {
            // Shown only while the box is healthy and the list is collapsed.
            Text(
                "ACTIONS ▸",
                color = Seq1.Display.copy(alpha = 0.45f),
                style = mono(10, FontWeight.Bold, Track.widest),
                modifier =
                    Modifier
                        .clickable(role = Role.Button, onClickLabel = "show box actions") {
                            // One-way switch; see expanded above.
                            expanded = true
                        }.padding(vertical = 6.dp)
                        .testTag("box-actions-toggle"),
            )
        }

        // The last result stays on screen until the next confirmed action replaces it.
        line?.let { (text, problem) ->
            Text(
                text,
                color = if (problem) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.7f),
                style = mono(11),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag(if (problem) "box-problem" else "box-result"),
            )
        }

        // Inside a SelectionContainer so the password can be selected and copied; it stays until a
        // later Done result replaces it.
        secret?.let { pw ->
            SelectionContainer {
                Text(pw, color = Seq1.Teal, style = mono(14, FontWeight.Bold))
            }
        }
    }
}

/** The box actions with the relay's recommended one first; the others keep their order. */
internal fun sortedActions(actions: List<BoxRecovery.Action>, status: BoxStatus): List<BoxRecovery.Action> =
    actions.sortedBy { if (it.id == status.s("recommended_action")) 0 else 1 }
