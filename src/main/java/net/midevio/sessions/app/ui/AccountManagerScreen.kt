/*
 * Shows the account manager's loaded state, a row of action chips and the "account-mgr" session's
 * terminal. All screen state lives in remembered MutableStates, which the helper functions write
 * from coroutines on the screen's scope; the composable only reads them. Restarting takes two
 * taps: resetStage goes 0 to 1 to arm and 1 to 2 to run, and an effect disarms it after 3 s. The
 * terminal is shown only while ready is true, and it is keyed by termKey so a restart rebuilds it.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.AccountMgrState
import net.midevio.sessions.core.accountMgrState

/** The account manager, as the header's account entry opens it. */
@Composable
fun AccountScreen(model: SessionsViewModel, onClose: () -> Unit) {
    // onClose becomes the manager's onBack, which also goes to the terminal view.
    AccountManagerScreen(model, onClose)
}

/**
 * The account manager: its accounts and healer gate, the fleet actions (wake all, send /login,
 * resume healing, restart the session), and its session's terminal.
 */
@Composable
fun AccountManagerScreen(model: SessionsViewModel, onBack: () -> Unit) {
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays null until the first load succeeds; the body shows the loading line until then.
    val state = remember { mutableStateOf<AccountMgrState?>(null) }
    // null until the session has been ensured; false while it restarts.
    val ready = remember { mutableStateOf<Boolean?>(null) }
    // One-line message in the header; flash sets it and clears it later.
    val hint = remember { mutableStateOf<String?>(null) }
    // While true, the WAKE ALL chip is disabled and reads "WAKING…"; resuming does the same for
    // RESUME HEALER.
    val waking = remember { mutableStateOf(false) }
    val resuming = remember { mutableStateOf(false) }
    // Bumped by a restart, so the terminal reconnects to the new session.
    val termKey = remember { mutableStateOf(0) }
    // 1 once RESTART is armed; a second tap restarts.
    val resetStage = remember { mutableStateOf(0) }
    // Keyed on Unit, so it runs once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { ensureAccountManagerSession(model, ready, state) }
    // An armed restart lapses after 3 s.
    LaunchedEffect(resetStage.value) {
        // The effect restarts on every change of resetStage, so a second tap within the delay
        // cancels the pending disarm. For example, one tap at t = 0 sets 1, and with no second tap
        // the value returns to 0 at t = 3 s.
        if (resetStage.value == 1) {
            delay(3_000)
            if (resetStage.value == 1) resetStage.value = 0
        }
    }
    // Both handlers come from one helper, told apart by the last argument (0 here, 1 for wake).
    // They are remembered per model so recomposition does not rebuild them.
    val onResume = remember(model) { AccountManagerScreenLambda2(model, scope, hint, state, waking, resuming, 0) }
    val onWake = remember(model) { AccountManagerScreenLambda2(model, scope, hint, state, waking, resuming, 1) }
    // Read once per composition; every branch below uses this one snapshot.
    val current = state.value

    Column(Modifier.fillMaxSize().background(Seq1.Stone900, RectangleShape)) {
        Row(
            Modifier.statusBarsPadding().fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Padding is applied after clickable, so the whole 32 dp box takes taps while the icon
            // draws smaller.
            Icon(Ic.Left, contentDescription = "Close account manager",
                modifier = Modifier.size(32.dp).clickable(onClick = onBack).padding(8.dp),
                tint = Seq1.Display.copy(alpha = 0.4f))
            Text("ACCOUNT MANAGER", style = mono(12), color = Seq1.Display.copy(alpha = 0.7f))
            Spacer(Modifier.width(8.dp))
            // Drawn only while a hint is set, cut to one line with an ellipsis.
            hint.value?.let {
                Text(it, style = mono(10), color = Seq1.Teal, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("account-hint"))
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.Display.copy(alpha = 0.10f), RectangleShape))

        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // null means nothing has loaded yet; a failed refresh later keeps the last state, so
            // this does not come back.
            if (current == null) {
                Text("Loading the account manager\u2026", style = mono(11), color = Seq1.Display.copy(alpha = 0.4f))
            } else {
                // The current account gets a filled dot and bold text. An account with no email
                // shows "unknown account".
                current.accounts.forEach { a ->
                    Text((if (a.isCurrent) "● " else "○ ") + (a.email ?: "unknown account"),
                        style = mono(11, if (a.isCurrent) FontWeight.Bold else FontWeight.Normal),
                        color = Seq1.Display.copy(alpha = if (a.isCurrent) 0.9f else 0.55f))
                }
                current.currentModel?.let { Text("model $it", style = mono(10), color = Seq1.Display.copy(alpha = 0.5f)) }
                // A blank login URL is treated as absent, so the link appears only with a usable
                // URL.
                current.loginUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    Text("OPEN LOGIN LINK", style = mono(10, FontWeight.Bold), color = Seq1.Teal,
                        modifier = Modifier.clickable(role = Role.Button) { openUrl(url) }.padding(vertical = 4.dp))
                }
                // Lists each gated model with its exhausted_until when present, e.g. "HEALING
                // PAUSED: a until t, b".
                current.healerGate?.takeIf { it.anyExhausted }?.let { gate ->
                    Text("HEALING PAUSED: " + gate.gated.joinToString(", ") { m ->
                        m.model + (m.exhausted_until?.let { " until $it" } ?: "")
                    }, style = mono(10), color = Seq1.Amber300)
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ActionChip(if (waking.value) "WAKING…" else "WAKE ALL", !waking.value, onWake)
            // Always enabled; each tap starts its own coroutine.
            ActionChip("SEND /LOGIN", true) { scope.launch { sendLoginAndRefresh(model, scope, hint, state) } }
            // Same condition as the paused-healing line, so the chip appears only when there is
            // healing to resume.
            if (current?.healerGate?.anyExhausted == true) {
                ActionChip(if (resuming.value) "RESUMING…" else "RESUME HEALER", !resuming.value, onResume)
            }
            // Disabled only at stage 2, while a restart is running.
            ActionChip(if (resetStage.value == 1) "TAP AGAIN TO RESTART" else "RESTART SESSION", resetStage.value != 2) {
                if (resetStage.value == 0) {
                    resetStage.value = 1
                } else {
                    // Setting ready to false before launching swaps the terminal for the
                    // "Restarting" text in the same frame.
                    resetStage.value = 2
                    ready.value = false
                    scope.launch { restartAccountManagerSession(model, scope, ready, termKey, resetStage, hint) }
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // weight(1f) gives the terminal all height left under the chips.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (ready.value == true) {
                // A new termKey discards the old TerminalView's state, so it connects afresh
                // instead of reusing the previous session's view.
                key(termKey.value) { TerminalView(model, "account-mgr", false, onBack, false) }
            } else {
                // null means the first start is still pending; false means a restart is underway.
                Text(if (ready.value == null) "Starting the account-mgr session\u2026" else "Restarting the account-mgr session\u2026",
                    style = mono(11), color = Seq1.Display.copy(alpha = 0.4f), modifier = Modifier.padding(16.dp))
            }
        }
    }
}

@Composable
private fun ActionChip(label: String, enabled: Boolean, onClick: () -> Unit) {
    // The border fades from 0.6 to 0.2 alpha when the chip is disabled, and clickable ignores taps
    // then.
    Box(
        Modifier.border(1.dp, Seq1.Teal.copy(alpha = if (enabled) 0.6f else 0.2f), RowShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = 36.dp).padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, style = mono(10, FontWeight.Bold), color = if (enabled) Seq1.Teal else Seq1.Display.copy(alpha = 0.3f))
    }
}

/** Reloads the account manager's state; a failed load keeps the last one. */
internal suspend fun accountManagerScreenRefresh(model: SessionsViewModel, state: MutableState<AccountMgrState?>) {
    // Any failure is swallowed and state is left unchanged; only success replaces it.
    runCatching { model.api.accountMgrState() }.onSuccess { state.value = it }
}

/** Shows [msg] in [hint] and clears it 2.5 s later, unless a newer hint replaced it. */
internal fun flash(scope: CoroutineScope, hint: MutableState<String?>, msg: String) {
    // Set before the launch, so the message shows without waiting for the coroutine; the launched
    // overload receives msg to tell whether the hint still holds it.
    hint.value = msg
    scope.launch { flash(msg, hint) }
}

/** Opens [url] in the browser. */
internal fun openUrl(url: String) {
    (net.midevio.sessions.app.Platform.current ?: error("Platform.install() not called")).openUrl(url)
}
