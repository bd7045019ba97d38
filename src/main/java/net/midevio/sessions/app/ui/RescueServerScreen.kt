/*
 * Runs the rescue console for one server: it sends shell lines to the server's terminal session
 * and shows the live output. The session's raw screen feeds two paths: a rendered copy for the
 * output log, and a raw copy that is searched for the agent's reinstall plan line. Actions that
 * change the server need a second tap before they are sent. Reinstall needs three taps: one asks
 * the agent for a plan under a fresh random tag, and two more confirm the erase of the disk whose
 * serial the plan names. Status text, the offline flag and the armed action are kept as Compose
 * state tied to the server id.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.RescueE2e
import net.midevio.sessions.core.RescueHost
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.TerminalPalette
import net.midevio.sessions.core.TerminalRenderer
import net.midevio.sessions.core.TerminalSession

/**
 * Each entry gives an id, a title and a shell line. The id is compared with the armed action, the
 * title appears in the status text, and the shell line is sent as-is. The reinstall entry has an
 * empty line because run builds its own commands. terminal opens the terminal once the send
 * succeeds, and confirm asks for a second tap.
 */
val RESCUE_ACTIONS = listOf(
    RescueAction(
        "disks", "Check disks", "Lists the disks and their health. Changes nothing.",
        "clear; lsblk -o NAME,SIZE,MODEL,FSTYPE,MOUNTPOINTS; for d in /dev/nvme?n1 /dev/sd?; do [ -b \"\$d\" ] && echo \"== \$d\" && smartctl -H \"\$d\" | tail -n 2; done",
    ),
    RescueAction(
        "mount", "Open the installed system", "Mounts its own disk at /target so files can be fixed.",
        "clear; seq1-rescue-agent mount && df -h /target /target/boot 2>/dev/null",
    ),
    RescueAction(
        "repair", "Repair shell", "A root shell inside the installed system, in the terminal.",
        "clear; seq1-rescue-agent chroot",
        terminal = true,
    ),
    RescueAction(
        "restart", "Restart into the installed system", "Starts it from its own disk once. The stick stays first.",
        "clear; seq1-rescue-agent umount 2>/dev/null; n=\$(efibootmgr | sed -n 's/^Boot\\([0-9A-Fa-f]\\{4\\}\\)\\* *[Uu]buntu.*/\\1/p' | head -n 1); if [ -n \"\$n\" ]; then efibootmgr -q -n \"\$n\" && echo 'Restarting into the installed system...' && systemctl reboot; else echo 'No Ubuntu boot entry found: take the stick out and restart the server.'; fi",
        confirm = true,
    ),
    RescueAction(
        "reinstall", "Reinstall (erase and restore)",
        "Wipes the disk and restores SEQ1 from the stick. Shows the disk first.", "",
        confirm = true,
        reinstall = true,
    ),
)

// Removed from the screen text before it is searched for a plan line.
val ANSI = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]")

// The agent's reinstall plan line; its first field is the tag the plan was asked for.
val PLAN_LINE = Regex("^SEQ1-REINSTALL-PLAN\\|([A-Za-z0-9]{1,16})\\|(\\d{1,7})\\|([^|]{0,200})\\|([A-Za-z0-9._-]{1,64})\\|(/dev/[A-Za-z0-9/_-]{1,64})\\s*\$")

/** The newest plan line on the screen, if it carries [tag]. */
internal fun reinstallPlan(screen: String, tag: String): ReinstallPlan? =
    ANSI.replace(screen, "").lines().asReversed().firstNotNullOfOrNull { line ->
        val match = PLAN_LINE.find(line.trimEnd()) ?: return@firstNotNullOfOrNull null
        // The regex bounds every field: the tag is 1 to 16 letters or digits, the size is 1 to 7
        // digits, so toLong cannot overflow, and the device must start with /dev/. A matching line
        // is "SEQ1-REINSTALL-PLAN|ab12|512|Disk X|S99|/dev/sda".
        val (planTag, size, model, serial, device) = match.destructured
        // Lines are scanned from the bottom up, so the newest line carrying this tag wins. A plan
        // left over from an earlier request has another tag and is skipped.
        if (planTag == tag) ReinstallPlan(planTag, size.toLong(), model.trim(), serial, device) else null
    }

/**
 * The console for one server in rescue: its status, the rescue actions and the
 * live output, with the full terminal one tap away.
 */
@Composable
fun RescueServer(
    host: AppHost,
    relay: RescueRelay,
    rescueHost: RescueHost,
    chan: RescueE2e.Channel,
    wide: Boolean,
    onBack: () -> Unit,
) {
    val h = rescueHost.host
    val id = rescueHost.id

    // The session is rebuilt when either the server id or the end-to-end channel changes.
    val session = remember(id, chan) { TerminalSession(relay.api, id, chan) }
    var showTerminal by remember(id) { mutableStateOf(false) }

    // The early return drops the state remembered below while the terminal is shown. A read plan,
    // an armed tap and the status therefore start fresh on return.
    if (showTerminal) {
        // Back from the terminal returns to this screen.
        PlatformBackHandler { showTerminal = false }
        RescueTerminal(session, rescueHost) { showTerminal = false }
        return
    }

    val scope = rememberCoroutineScope()
    val emulator = remember(id) { TerminalRenderer(TerminalPalette.Dark) }
    // The raw screen is kept beside the rendered one: the plan line is read from it.
    val screen = remember(id) { MutableStateFlow("") }
    // Repeated screens are dropped, and the conflated buffer keeps only the newest screen while
    // rendering lags. The raw text is stored before rendering. All of this runs on
    // Dispatchers.Default, off the main thread.
    val lines by remember(session) {
        session.screens().distinctUntilChanged()
            .buffer(Channel.CONFLATED)
            .onEach { screen.value = it }
            .map { emulator.visibleText(it) }
            .flowOn(Dispatchers.Default)
    }.collectAsState(emptyList())
    val screenNow by screen.collectAsState()

    // The tag of the plan asked for last; only a plan carrying it counts.
    var planFor by remember(id) { mutableStateOf<String?>(null) }
    // This is recomputed whenever the raw screen or the requested tag changes. It stays null until
    // a plan has been asked for.
    val plan = remember(screenNow, planFor) {
        val t = planFor ?: return@remember null
        reinstallPlan(screenNow, t)
    }
    // A plan read off the screen expires.
    LaunchedEffect(plan) {
        if (plan != null) {
            // 540_000 ms is nine minutes. Clearing planFor also clears plan, so an expired plan
            // has to be asked for again before any erase.
            delay(540_000L)
            planFor = null
        }
    }

    val reinstalling = h.boot == "reinstall"
    val unlocking = h.boot == "unlock"

    // Shown as offline only after a few seconds without a connection.
    val connected by session.connected.collectAsState()
    val offline = remember(id) { mutableStateOf(false) }
    LaunchedEffect(connected) {
        // A drop shorter than 3 seconds never shows as offline. When connected turns true again,
        // the pending delay is cancelled and the flag resets.
        if (connected) offline.value = false else { delay(3_000); offline.value = true }
    }

    // Needs two taps. The first only arms it; the second, before it disarms, fires.
    var armed by remember(id) { mutableStateOf<String?>(null) }
    LaunchedEffect(armed) {
        if (armed != null) {
            // A reinstall stays armed for 60 seconds and every other action for 8 seconds. Arming
            // a different action restarts the effect with that action's window.
            val window = if (armed == "reinstall") 60_000L else 8_000L
            delay(window); armed = null
        }
    }
    // This holds the text and whether it is a warning. A warning turns the status amber.
    var status by remember(id) { mutableStateOf<Pair<String, Boolean>?>(null) }

    fun run(action: RescueAction) {
        if (action.reinstall) {
            // With no live plan, the first tap only sends the plan request. Any armed action is
            // cleared, so the erase can never fire on this tap.
            if (plan == null) {
                // Asks the agent for the plan first; nothing is erased by this.
                armed = null
                // Ten characters drawn from a 32-character alphabet. Only the plan line echoing
                // this exact tag is accepted.
                val tag = (1..10).map { "abcdefghijkmnpqrstuvwxyz23456789"[Random.nextInt(32)] }
                    .joinToString("")
                // The tag is set before the line is sent, so the plan line is matched as soon as
                // it reaches the screen.
                planFor = tag
                val line = "clear; seq1-rescue-agent reinstall plan --tag $tag"
                scope.launch {
                    runCatching { session.submit(line) }
                        .onFailure {
                            status = "Could not reach the server. Check it is still connected." to true
                        }
                        .onSuccess {
                            status = "Reinstall: finding the disk it would erase. Nothing is erased." to false
                        }
                }
                return
            }
            // With a plan showing, the first tap only arms the reinstall. A second tap within 60
            // seconds sends the erase.
            if (armed != action.id) { armed = action.id; return }
            armed = null
            // Clearing the tag drops the plan, so a later reinstall starts again from the plan
            // request.
            planFor = null
            // The erase targets the disk by the serial read from the plan line.
            val line = "clear; seq1-rescue-agent reinstall --confirm ERASE --serial ${plan.serial}"
            scope.launch {
                runCatching { session.submit(line) }
                    .onFailure {
                        status = "Could not reach the server. Check it is still connected." to true
                    }
                    .onSuccess {
                        status = "Reinstall confirmed. The server restarts into its installer and comes back here as REINSTALLING." to false
                    }
            }
            return
        }
        // Confirmed actions arm on the first tap. A tap on another action re-arms that one
        // instead.
        if (action.confirm && armed != action.id) {
            armed = action.id; return
        }
        armed = null
        scope.launch {
            runCatching {
                session.submit(action.command)
            }.onFailure {
                status = "Could not reach the server. Check it is still connected." to true
            }.onSuccess {
                val s = action.title + ": sent. The output is below." to false
                status = s
                // The terminal opens only after the line was sent, for actions flagged terminal.
                if (action.terminal) showTerminal = true
            }
        }
    }

    Column(
        Modifier.fillMaxSize().background(Seq1.Stone900).testTag("rescue-server"),
    ) {
        // A blank hostname falls back to the id, and the title is upper case.
        RescueHeaderFor((h.hostname.ifBlank { id }).uppercase(), offline.value, onBack)
        Box(Modifier.fillMaxWidth().weight(1f), Alignment.TopCenter) {
        // On wide layouts the column is capped at 600 dp and centred by the Box.
        Column(
            Modifier.then(if (wide) Modifier.widthIn(max = 600.dp) else Modifier)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            RecoverCard("SERVER", "rescue-server-card") {
                RecoverActionRow(
                    null,
                    { RescueHostFacts(rescueHost) },
                    { OpenTerminalButton { showTerminal = true } },
                )
                // A status set by an action takes priority over the state-based text. Among the
                // fallbacks, offline comes first, then reinstalling, then unlocking.
                StatusSlot(
                    status?.first ?: when {
                        offline.value -> "Not connected. The grant may have ended: go back and tap OPEN again."
                        reinstalling -> "Reinstalling. The installer's steps appear below; it restarts into SEQ1 when done."
                        unlocking -> "Its disk is encrypted: unlock it below."
                        else -> "Pick an action, or open the terminal."
                    },
                    "rescue-server-status",
                    if ((status?.second == true) || offline.value) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.5f),
                )
            }

            // Messages from the unlock cards are shown as non-warning status.
            if (unlocking) DiskUnlockCards(host, session) { status = it to false }

            // Actions are hidden while the server is reinstalling or waiting to be unlocked.
            if (!reinstalling && !unlocking) {
                RecoverCard("ACTIONS", "rescue-actions") {
                    // The buttons follow the raw connected flag, so they disable at once, before
                    // the 3-second offline notice appears.
                    RecoverActionGrid(
                        actions = RESCUE_ACTIONS,
                        armed = { armed == it.id },
                        enabled = connected,
                        plan = plan,
                        run = { run(it) },
                    )
                }
            }

            // The log shows the rendered lines. Until the first screen arrives, it starts from an
            // empty list.
            RecoverCard("LIVE OUTPUT", "rescue-live") { RescueOutputLog(lines) }
        }
        }
    }
}
