package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.sha256
import net.midevio.kit.core.hexToBytes
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.BoxStatus
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.TermLine
import net.midevio.sessions.core.TerminalSession

// The pieces the rescue screens call: the relay state word, the sign-in message, opening a
// server's channel, the server's facts, actions and live output, and the terminal's body.

/** The relay's state word in a header; a signed-out or offline relay offers a retry. */
@Composable
internal fun RowScope.wordmarkStage(relay: RelayState, onRetry: (() -> Unit)?) {
    val color = when (relay) {
        RelayState.Live -> Seq1.Teal
        RelayState.SigningIn -> Seq1.Display.copy(alpha = 0.5f)
        else -> Seq1.Amber300
    }
    if (onRetry != null && (relay == RelayState.SignedOut || relay == RelayState.Offline)) {
        RecoverLink(relay.word, "rescue-relay-retry", onRetry)
    } else {
        StateDot(relay.word, color, Modifier.testTag("rescue-relay-state"))
    }
}

/** What a failed sign-in to the rescue relay says. */
internal fun loginMessage(e: Throwable): String = when (e) {
    is AuthError.UnauthorisedPubkey ->
        "The rescue relay does not accept this key (${e.pubkey.take(12)}…)."
    is AuthError.Rejected -> "The rescue relay refused the sign-in: ${e.reason}"
    else -> e.message ?: "Could not sign in to the rescue relay."
}

/** The hosts enrolled on the relay. */
internal suspend fun listHosts(relay: RescueRelay): List<RescueHost> = relay.once401 { Ansi.rescueHosts(relay.api) }

/** The box's status, or null when the relay has none. */
internal suspend fun loadBox(relay: RescueRelay): BoxStatus? = relay.once401 { Ansi.boxStatus(relay.api) }

/**
 * The six-digit code the rescued server shows on its own screen: the first four bytes of the
 * SHA-256 of its ephemeral key, big-endian, modulo a million.
 */
internal fun rescueCode(eph: String): String {
    val key = eph.trim().lowercase()
    require(key.length == 64 && key.all { it in '0'..'9' || it in 'a'..'f' }) { "eph is not 32 bytes of hex" }
    val digest = sha256(hexToBytes(key))
    val number = (0..3).fold(0L) { acc, i -> (acc shl 8) or (digest[i].toLong() and 0xff) }
    return String.format("%06d", number % 1_000_000)
}

/**
 * Grants this device a rescue session on [server] and returns the end-to-end channel to it: the
 * held session when it is for the same server, else a grant signed here ([openHost]). A refusal
 * throws with the relay's reason.
 */
internal suspend fun openServerChannel(app: AppHost, relay: RescueRelay, server: RescueHost): RescueE2e.Channel {
    NoPreview.current()?.takeIf { it.host.id == server.id }?.let { return it.channel }
    val step = mutableStateOf<RescueStep>(RescueStep.Idle)
    val session = mutableStateOf<Pair<RescueHost, RescueE2e.Channel>?>(null)
    openHost(app, server, rescueCode(server.eph), relay, step, session)
    session.value?.let { return it.second }
    throw IllegalStateException((step.value as? RescueStep.Problem)?.line ?: "The grant could not be sent.")
}

/** The rescued server's hardware and addresses, as it reported them. */
@Composable
internal fun RescueHostFacts(host: RescueHost) {
    val h = host.host
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.testTag("rescue-host-facts")) {
        Text(
            h.product.ifBlank { "Unknown machine" },
            color = Seq1.Display.copy(alpha = 0.85f),
            style = mono(12, FontWeight.Bold),
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        val addresses = (h.ips + h.macs).joinToString(" · ")
        if (addresses.isNotBlank()) {
            Text(addresses, color = Seq1.Display.copy(alpha = 0.5f), style = mono(10), overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
        if (h.fp.isNotBlank()) {
            Text("key ${h.fp}", color = Seq1.Display.copy(alpha = 0.4f), style = mono(9), overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/** Opens the full terminal. */
@Composable
internal fun OpenTerminalButton(onClick: () -> Unit) =
    RecoverButton("TERMINAL", "rescue-open-terminal", Tone.Plain, true, onClick)

/**
 * One row per rescue action: its title and what it does (or, for the reinstall, the disk the
 * plan found), and the button that runs it; an action that needs confirming is armed first.
 */
@Composable
internal fun RecoverActionGrid(
    actions: List<RescueAction>,
    armed: (RescueAction) -> Boolean,
    enabled: Boolean,
    plan: ReinstallPlan?,
    run: (RescueAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (action in actions) {
            val isArmed = armed(action)
            RecoverActionRow(
                null,
                {
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(action.title, color = Seq1.Display.copy(alpha = 0.9f), style = mono(12))
                        val says = when {
                            action.reinstall && plan != null && isArmed -> {
                                val model = plan.model
                                "Tap CONFIRM to erase ${plan.gb} GB ${if (model.isBlank()) "disk" else model} and restore SEQ1."
                            }
                            action.reinstall && plan != null ->
                                "Erases ${plan.gb} GB ${plan.model.ifBlank { "unknown model" }} · serial ${plan.serial} (${plan.path})."
                            isArmed -> "Tap again to confirm."
                            else -> action.detail
                        }
                        Text(
                            says,
                            color = if (isArmed) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.45f),
                            style = mono(10), maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                {
                    RecoverButton(
                        if (isArmed) "CONFIRM" else "RUN",
                        "rescue-action-${action.id}",
                        if (action.reinstall) Tone.Danger else Tone.Plain,
                        enabled,
                    ) { run(action) }
                },
            )
        }
    }
}

/** The server's screen as plain lines, newest at the bottom. */
@Composable
internal fun RescueOutputLog(lines: List<String>) {
    val shown = lines.takeLast(40)
    Column(
        Modifier.fillMaxWidth().background(Seq1.TermBg).padding(8.dp).testTag("rescue-output"),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        if (shown.isEmpty()) Text("Nothing yet.", color = Seq1.TermText.copy(alpha = 0.4f), style = mono(10))
        for (line in shown) Text(line, color = Seq1.TermText, style = mono(10), maxLines = 1, overflow = TextOverflow.Clip)
    }
}

/** The rescue terminal's screen: the rendered lines, the send error and a lost-relay note. */
@Composable
internal fun BoxWithConstraintsScope.RescueTerminalBody(
    connected: Boolean,
    session: TerminalSession,
    grid: List<TermLine>,
    sendError: MutableState<String?>,
    relayLost: MutableState<Boolean>,
) {
    val list = rememberLazyListState()
    // The newest line stays in view as the screen grows.
    LaunchedEffect(grid.size) { if (grid.isNotEmpty()) list.scrollToItem(grid.size - 1) }
    // The terminal is sized to what fits: about 7 dp a column and 15 dp a line.
    LaunchedEffect(connected, maxWidth, maxHeight) {
        if (connected) runCatching { session.resize((maxWidth.value / 7f).toInt().coerceAtLeast(20), (maxHeight.value / 15f).toInt().coerceAtLeast(5)) }
    }
    Box(Modifier.fillMaxSize().background(Seq1.TermBg)) {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp).testTag("rescue-terminal-lines"), state = list) {
            items(grid) { line ->
                Text(termLineText(line), color = Seq1.TermText, style = mono(11), maxLines = 1, overflow = TextOverflow.Clip)
            }
        }
        val note = sendError.value ?: if (relayLost.value) "Not connected to the server." else null
        if (note != null) {
            Text(
                note,
                modifier = Modifier.fillMaxWidth().background(Seq1.Stone900).padding(8.dp).testTag("rescue-terminal-problem"),
                color = Seq1.Amber300,
                style = mono(10, FontWeight.Bold, Track.wide),
            )
        }
    }
}

/** The plain text of a rendered terminal line. */
internal fun termLineText(line: TermLine): String = when (line) {
    is TermLine.Text -> line.spans.joinToString("") { it.text }
    is TermLine.Heading -> line.spans.joinToString("") { it.text }
    is TermLine.CodeFence -> line.lines.joinToString("\n")
    is TermLine.Table -> (listOf(line.table.header) + line.table.rows).joinToString("\n") { (it as List<*>).joinToString(" | ") }
    TermLine.Rule -> "--------"
}

/** Typing in the rescue terminal's composer needs no focus bookkeeping. */
internal fun terminalFocusAction(): () -> Unit = {}

/** Sends a typed line to the rescued server; a failure shows in [sendError]. */
internal fun sendLineAction(scope: CoroutineScope, term: TerminalSession, sendError: MutableState<String?>): (String) -> Unit =
    { line -> scope.launch { sendText(term, line, sendError) } }

/**
 * A rescue action with the flags it needs: [confirm] asks for a second tap, [terminal] opens the
 * terminal once sent, [reinstall] erases the disk after showing the plan.
 */
fun RescueAction(
    id: String,
    title: String,
    detail: String,
    command: String,
    confirm: Boolean = false,
    terminal: Boolean = false,
    reinstall: Boolean = false,
): RescueAction = RescueAction(
    (if (confirm) 0 else 16) or (if (terminal) 0 else 32) or (if (reinstall) 0 else 128),
    id, title, detail, command,
)
