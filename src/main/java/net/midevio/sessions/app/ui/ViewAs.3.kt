package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.recover.YubiKeyUnlock
import net.midevio.sessions.app.recover.unlockWithPaper
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.TerminalSession

@Composable
fun RowScope.DictateCell(entry: SessionEntry, dictating: Pair<String, DictatePhase>?, onDictate: (SessionEntry) -> Unit) {
    val isActive = dictating?.first == entry.name
    // The null check lets the compiler smart-cast dictating. A safe call inside isActive does not
    // do that. myPhase is null unless this entry's name matches the dictating session.
    val myPhase = if (isActive && dictating != null) dictating.second else null
    val otherBusy = dictating != null && !isActive
    val level = Recorder.level.collectAsLevel()
    // otherBusy: another session is dictating, so this cell is dimmed and disabled.
    val color = when {
        otherBusy -> Seq1.Display.copy(alpha = 0.2f)
        myPhase == DictatePhase.RECORDING -> Seq1.Red400.copy(alpha = 0.9f)
        myPhase == DictatePhase.ERROR -> Seq1.Red400.copy(alpha = 0.7f)
        else -> Seq1.Teal.copy(alpha = 0.6f)
    }
    // The background is tinted only while this session is recording.
    val bg = if (myPhase == DictatePhase.RECORDING) Seq1.Red500.copy(alpha = 0.05f) else Color.Transparent
    // Recording shows a live level waveform and busy shows a spinner. Other phases pass null.
    val custom: (@Composable () -> Unit)? = when (myPhase) {
        DictatePhase.RECORDING -> {
            {
                MicWaveKnob(
                    active = true, level = level,
                    activeColor = Seq1.Red500,
                    modifier = Modifier.width(64.dp).padding(vertical = 1.dp),
                )
            }
        }
        DictatePhase.BUSY -> {
            {
                CircularProgressIndicator(Modifier.size(12.dp))
            }
        }
        else -> null
    }
    // A disabled cell ignores taps while another session dictates or this one is transcribing.
    // RECORDING keeps the cell enabled, matching its "Stop recording" description. The click
    // lambda is remembered per entry and onDictate, so recomposition reuses it.
    Cell(
        vector = Ic.Mic, label = "DICTATE", color = color, bg = bg,
        customContent = custom,
        enabled = !otherBusy && myPhase != DictatePhase.BUSY,
        contentDescription = when (myPhase) {
            DictatePhase.RECORDING -> "Stop recording"
            DictatePhase.BUSY      -> "Transcribing"
            else -> if (otherBusy) "Dictate (another session is recording)" else "Tap to dictate"
        },
        onClick = remember(entry, onDictate) { { onDictate(entry) } },
    )
}

/** Recovery cards for a locked disk: one for the daemon's unlock request, one for unlocking
 *  with the paper recovery sheet. */
@Composable
fun DiskUnlockCards(host: AppHost, session: TerminalSession, onStatus: (String) -> Unit) {
    val request by session.unlockRequest.collectAsState()
    val connected by session.connected.collectAsState()
    val scope = rememberCoroutineScope()
    // Escrow key bundled with the app, or null when the build carries none.
    val escrow = remember {
        // use closes the stream after reading. The unkeyed remember reads the resource once for as
        // long as this composable stays in composition.
        YubiKeyUnlock::class.java.getResourceAsStream("/recovery/escrow-key.age")?.use { it.readBytes() }
    }
    var recoveryStatus by remember { mutableStateOf<String?>(null) }
    var keyLine by remember { mutableStateOf("") }
    var paperPhrase by remember { mutableStateOf("") }

    RecoverCard("DISK UNLOCK", "rescue-unlock") {
        Text(
            request?.let { r -> "The disk ${r.device} of ${r.hostname} is locked." }
                ?: "When a YubiKey-protected disk fails its laptop-side fallback, unlock it from here.",
            style = mono(11.sp),
            color = Seq1.Display.copy(alpha = 0.6f),
        )
    }

    RecoverCard("WITH THE PAPER RECOVERY SHEET", "rescue-unlock-paper") {
        OutlinedTextField(
            value = paperPhrase,
            onValueChange = { paperPhrase = it },
            singleLine = true,
        )
        // The button needs a live connection, a pending unlock request and a non-blank phrase.
        // Without a request, the paper card has nothing to answer.
        TextButton(
            onClick = {
                val r = request
                if (r != null) {
                    // The handler copies request into r, so the null check and the unlock call see
                    // the same value even if the flow emits in between. The phrase is trimmed, and
                    // each tap launches its own unlock.
                    scope.launch { onStatus(session.unlockWithPaper(r, paperPhrase.trim())) }
                }
            },
            enabled = connected && request != null && paperPhrase.isNotBlank(),
        ) { Text("UNLOCK DISK") }
    }
}

/** Thin vertical divider line. */
@Composable
fun Div(color: Color) = Box(Modifier.width(1.dp).fillMaxHeight().background(color))

@Composable
fun HarnessTag(entry: SessionEntry) {
    // Short label for the session's harness; anything not OpenCode or shell shows CL.
    val isOpenCode = entry.harness == "OC" ||
        entry.name.startsWith("opencode")
    // OpenCode wins over SH, so a session named "opencode…" shows OC even if its harness is "SH".
    val isShell = !isOpenCode && entry.harness == "SH"
    val tag = if (isOpenCode) "OC" else if (isShell) "SH" else "CL"
    // Only OpenCode gets teal. SH and CL share the same dim colours.
    val tagColor = if (isOpenCode)
        Seq1.Teal.copy(alpha = 0.7f)
    else
        Seq1.Display.copy(alpha = 0.4f)
    val borderColor = if (isOpenCode)
        Seq1.Teal.copy(alpha = 0.3f)
    else
        Seq1.Display.copy(alpha = 0.2f)
    Text(
        tag,
        style = mono(8.sp, weight = FontWeight.Bold, letterSpacing = Track.widest),
        color = tagColor,
        modifier = Modifier
            .border(1.dp, borderColor, R4)
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/** Read-only list of recent changes to the People map. */
@Composable
fun History(people: People) {
    val intact = people.auditIntact
    var open by remember { mutableStateOf(false) }
    RecoverLink(if (open) "HIDE HISTORY" else "HISTORY ▸", "people-history") { open = !open }
    // When collapsed, only the toggle link is drawn, and the integrity line and entries are
    // skipped.
    if (!open) return
    Text(
        if (intact) "✓ ${people.auditEntries} changes recorded, none altered since." else
            "✕ The history has been altered: tell Claude.",
        style = mono(11.sp),
        color = if (intact) Seq1.Display.copy(alpha = 0.6f) else Seq1.Red400,
        modifier = Modifier.testTag("principals-audit-chain"),
    )
    // Only the first 20 entries are listed, in the order people.audit gives them. Unknown actions
    // show their raw code.
    people.audit.take(20).forEach { e ->
        val action = when (e.action) {
            "signin" -> "signed in"
            "signin.refused" -> "sign-in refused"
            "view" -> "looked at their tasks"
            "view.refused" -> "had nothing to see"
            "seq1-principal" -> "added or updated"
            "seq1-grant" -> "access set"
            "seq1-grant-activate" -> "switched on"
            "seq1-grant-revoke" -> "access ended"
            else -> e.action
        }
        Text("${e.who}: $action", style = mono(10.sp), color = Seq1.Display.copy(alpha = 0.45f))
    }
}

/** Cell that copies the session's mosh command and shows COPIED once done. */
@Composable
fun RowScope.MoshCell(model: SessionsViewModel, entry: SessionEntry) {
    var copied by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // copied becomes true only after copyMoshCommand returns. Nothing here sets it back, so COPIED
    // stays while this cell remains in composition.
    val onCopy = remember<() -> Unit>(entry, scope, model) {
        { scope.launch { model.copyMoshCommand(entry); copied = true } }
    }
    Cell(
        vector = if (copied) Ic.Check else Ic.Copy,
        label = if (copied) "COPIED" else "MOSH",
        color = if (copied) Seq1.Teal else Seq1.Display.copy(alpha = 0.3f),
        bg = if (copied) Seq1.Teal.copy(alpha = 0.1f) else Color.Transparent,
        onClick = onCopy,
    )
}
@Composable
fun NewBadge(visible: Boolean) {
    // The badge fades in with the default spec and fades out over 300 ms.
    androidx.compose.animation.AnimatedVisibility(
        visible = visible,
        enter = androidx.compose.animation.fadeIn(),
        exit = androidx.compose.animation.fadeOut(animationSpec = androidx.compose.animation.core.tween(300)),
    ) {
        Text(
            "NEW",
            style = mono(8.sp, weight = FontWeight.Bold, letterSpacing = Track.widest),
            color = Seq1.Amber.copy(alpha = 0.9f),
            modifier = Modifier
                .border(1.dp, Seq1.Amber.copy(alpha = 0.3f), R4)
                .padding(horizontal = 4.dp, vertical = 1.dp),
        )
    }
}
