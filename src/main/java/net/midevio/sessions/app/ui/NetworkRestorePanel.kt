/*
 * Runs a network restore through the rescue relay in three stages: connect to a server and inspect
 * it, choose a target disk and an optional image disk, then confirm and watch the restore job.
 * NetworkRestorePanel owns all the state and is the only part that talks to the relay.
 * InspectionView and JobView only render what they are given and report taps through callbacks.
 * Relay actions go through act, and reload refreshes the challenge, the 2FA flag and the job from
 * relay.status. While a job is known, the job view replaces the form entirely.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImage.Pointer
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore.Disk
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.str

// Restore onto a rented server through the rescue relay: inspect the box, pick
// the disks, then follow the restore job.

private val DiskShape = RoundedCornerShape(8.dp)

/**
 * Holds the whole flow in remembered state, so it survives recomposition but not leaving the
 * composition. The card renders in priority order: a job if one is known, else an unlock prompt,
 * else a wait for the relay challenge, else the connection form with the inspection and
 * confirmation below it.
 */
@Composable
fun NetworkRestorePanel(
    host: AppHost,
    relay: RescueRelay,
    @Suppress("UNUSED_PARAMETER") url: String = "${ServerConfig.baseUrl}/dr/restore-image/",
    @Suppress("UNUSED_PARAMETER") pinnedSha256: String = RestoreImage.FEED_KEY,
) {
    // Coroutines launched here are cancelled when the panel leaves the composition, and a running
    // act block is cancelled with them.
    val scope = rememberCoroutineScope()
    // True while an act block runs. It disables the buttons and also keys the polling effect
    // below.
    var acting by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    // Holds a message and a warn flag; true shows the message in amber.
    var note by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // Set by reload() from the relay status; empty until the relay answers.
    var challenge by remember { mutableStateOf("") }
    var needs2fa by remember { mutableStateOf(false) }
    var job by remember { mutableStateOf<NetJob?>(null) }
    // The finished job the user set aside with NEW RESTORE; reload no longer shows it.
    var dismissed by remember { mutableStateOf<Any?>(null) }
    var inspection by remember { mutableStateOf<NetInspection?>(null) }
    var address by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("22") }
    var user by remember { mutableStateOf("root") }
    var password by remember { mutableStateOf("") }
    // Fetched after each successful inspect. The prepare row stays hidden while it is null.
    var pointer by remember { mutableStateOf<Pointer?>(null) }
    // Disk to erase and restore onto; stickPick is the disk chosen to hold the image. INSPECT
    // resets both.
    var erasePick by remember { mutableStateOf<Disk?>(null) }
    var stickPick by remember { mutableStateOf<Disk?>(null) }
    // Captured from the inspection when PREPARE RESTORE is pressed and sent with startRestore, so
    // the write carries the key the user was shown. INSPECT clears it.
    var trustedKey by remember { mutableStateOf<String?>(null) }
    // Short-lived success message, cleared by the effect below after 4 seconds.
    var flash by remember { mutableStateOf<String?>(null) }

    // Runs one relay action at a time; a second tap while busy is ignored.
    fun act(block: suspend () -> Unit) {
        // The flag is set before the launch, so a second tap that arrives before the coroutine
        // starts still sees it and is dropped.
        if (acting) return
        acting = true
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Any failure, including one thrown inside a withContext relay call, becomes an
                // amber note. When there is no message, the note falls back to toString.
                note = (e.message ?: e.toString()) to true
            } finally {
                // Cleared in finally so that a failed action does not leave the buttons disabled.
                acting = false
            }
        }
    }

    // Reads the relay status off the main thread and copies its fields into state. A null status
    // leaves challenge, needs2fa and job as they were and only sets the warning note.
    suspend fun reload() {
        val st = withContext(Dispatchers.IO) { relay.status() }
        if (st == null) {
            note = "The rescue relay has no network restore yet." to true
            return
        }
        // While this stays empty the card shows only "Reaching the rescue relay…". Cancel, inspect
        // and start requests all send this value.
        challenge = st.raw["challenge"]?.str ?: ""
        // Only a primitive that reads as true counts. A missing key, a JSON null or an object
        // gives false.
        needs2fa = (st.raw["hetzner"] as? JsonPrimitive)?.booleanOrNull == true
        // A job whose raw object equals the dismissed one is dropped, so after NEW RESTORE the
        // same finished job stays hidden. If the relay reports any changed field, the objects
        // differ and the job shows again. A status without a job object sets job to null.
        job = (st.raw["job"] as? JsonObject)?.takeIf { it != dismissed }?.let { NetJob(it) }
    }

    // Keyed on flash, so a new message restarts the 4-second timer and a null value does nothing.
    LaunchedEffect(flash) {
        if (flash != null) {
            delay(4000)
            flash = null
        }
    }
    // Refresh when idle, and keep polling while the job runs.
    LaunchedEffect(acting, job?.running) {
        // Changing acting or running restarts this effect. When an action starts, the effect
        // returns at once, which stops polling during the action; when acting goes back to false,
        // it reloads once. Example: after NEW RESTORE, job goes from a finished job to null, so
        // running goes from false to null. The effect restarts, and reload skips the dismissed
        // job.
        if (acting) return@LaunchedEffect
        reload()
        while (job?.running == true) {
            // Polls every 8 seconds. A reload that flips running also restarts the effect through
            // its key.
            delay(8000)
            reload()
        }
    }

    RecoverCard("RESTORE ONTO A RENTED SERVER", "net-restore-card") {
        note?.let { (text, warn) ->
            Text(
                text,
                modifier = Modifier.testTag("net-restore-note"),
                color = if (warn) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.7f),
                style = mono(11),
            )
        }
        // Copied to a local val so the smart cast holds and the callbacks below capture this exact
        // job.
        val current = job
        if (current != null) {
            // NEW RESTORE records the job's raw object in dismissed and clears the inspection, the
            // picks and the confirmation, so the form starts fresh. The connection fields,
            // trustedKey and pointer are kept.
            JobView(
                current,
                acting,
                onCancel = {
                    act {
                        // Cancel is sent with the current challenge, then reload fetches the job's
                        // new phase.
                        withContext(Dispatchers.IO) { relay.cancelRestore(challenge) }
                        reload()
                    }
                },
                onNew = {
                    dismissed = current.raw
                    job = null
                    inspection = null
                    erasePick = null
                    stickPick = null
                    confirming = false
                },
            )
            // While a job is shown, nothing below renders, not even the unlock check.
            return@RecoverCard
        }
        // Checked after the job, so a running restore stays visible while the device is locked.
        if (!host.unlocked) {
            Text(
                "Unlock the device first: restoring writes to a disk under your signature.",
                color = Seq1.Display.copy(alpha = 0.6f),
                style = mono(11),
            )
            return@RecoverCard
        }
        if (challenge.isEmpty()) {
            Text("Reaching the rescue relay…", color = Seq1.Display.copy(alpha = 0.55f), style = mono(11))
            return@RecoverCard
        }
        // Only a notice; the form below stays usable.
        if (needs2fa) {
            Text(
                "The relay asks for the provider's 2FA before it can reach the server.",
                color = Seq1.Amber300,
                style = mono(10),
            )
        }

        RecoverTextField(
            value = address,
            onChange = { address = it },
            label = "Server",
            placeholder = "203.0.113.10",
            testTag = "net-restore-address",
        )
        RecoverTextField(
            value = port,
            onChange = { port = it },
            label = "Port",
            placeholder = "22",
            testTag = "net-restore-port",
        )
        RecoverTextField(
            value = user,
            onChange = { user = it },
            label = "User",
            placeholder = "root",
            testTag = "net-restore-user",
        )
        RecoverTextField(
            value = password,
            onChange = { password = it },
            label = "Password",
            placeholder = "",
            testTag = "net-restore-password",
        )
        RecoverButton(
            "INSPECT",
            "net-restore-inspect",
            Tone.Plain,
            !acting && address.isNotBlank(),
            {
                // Address, port and user are trimmed, but the password is sent as typed. If
                // inspect throws, the old inspection and picks stay. Otherwise the picks, the key
                // and the confirmation reset, so nothing from a previous server carries over.
                act {
                    val found = withContext(Dispatchers.IO) {
                        relay.inspect(address.trim(), port.trim(), user.trim(), password, challenge)
                    }
                    inspection = found
                    erasePick = null
                    stickPick = null
                    trustedKey = null
                    confirming = false
                    // A second call, so if it throws, the new inspection is already shown while
                    // the pointer keeps its previous value.
                    pointer = withContext(Dispatchers.IO) { relay.restorePointer() }
                }
            },
        )

        flash?.let {
            Text(it, modifier = Modifier.testTag("net-restore-flash"), color = Seq1.Teal, style = mono(10))
        }

        // Both pick callbacks toggle: tapping the picked disk again clears the pick, and tapping
        // another disk replaces it.
        inspection?.let { ins ->
            InspectionView(
                ins, pointer, erasePick, stickPick, acting, confirming,
                onPickErase = { d -> erasePick = if (erasePick == d) null else d },
                onPickStick = { d -> stickPick = if (stickPick == d) null else d },
                onPrepare = {
                    trustedKey = ins.hostKey
                    confirming = true
                },
            )

            if (confirming) {
                // Snapshot of the pick at composition. The button below is enabled only when it is
                // set and differs from stickPick, so the return@act guard only covers a null
                // target.
                val target = erasePick
                // GB is integer division by 10^9. For example, 500_107_862_016 bytes shows as 500
                // GB, and a disk under 1_000_000_000 bytes shows as 0 GB.
                Text(
                    if (target != null) {
                        "ERASE: ${target.path}  ${target.bytes / 1_000_000_000} GB  (serial ${target.serial.ifEmpty { "none" }})"
                    } else {
                        "Pick the disk to restore onto."
                    },
                    color = Seq1.Amber300,
                    style = mono(11),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    RecoverButton(
                        "AUTHORIZE WRITE",
                        "net-restore-confirm",
                        Tone.Plain,
                        !acting && target != null && target != stickPick,
                        {
                            act {
                                val disk = target ?: return@act
                                withContext(Dispatchers.IO) {
                                    // Disks are named to the relay by serial, not by path. With no
                                    // image disk picked, null is sent in its place.
                                    relay.startRestore(trustedKey, disk.serial, stickPick?.serial, challenge)
                                }
                                // Cleared only after startRestore returns. On failure the
                                // confirmation stays open with the error note above it.
                                confirming = false
                                flash = "Restore started."
                                // reload picks up the new job, which swaps the card to JobView and
                                // starts polling.
                                reload()
                            }
                        },
                    )
                    RecoverButton("NOT NOW", "net-restore-not-now", Tone.Plain, !acting, { confirming = false })
                }
            }
        }
    }
}

/**
 * Renders one inspection result: the host key, a machine summary, the image pointer and one card
 * per disk with pick controls. It keeps no state of its own. Picks arrive as parameters, and taps
 * go back through onPickErase, onPickStick and onPrepare, which the panel turns into the
 * confirmation step.
 */
@Composable
fun InspectionView(
    inspection: NetInspection,
    pointer: Pointer?,
    erasePick: Disk?,
    stickPick: Disk?,
    acting: Boolean,
    confirming: Boolean,
    onPickErase: (Disk) -> Unit,
    onPickStick: (Disk) -> Unit,
    onPrepare: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().testTag("net-restore-inspection"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("HOST KEY", color = Seq1.Display.copy(alpha = 0.45f), style = mono(10, FontWeight.Bold, Track.widest))
        // A missing type leaves an empty prefix, so the line then starts with a space before the
        // key.
        val keyType = inspection.raw["host_key"]?.jsonObject?.get("type")?.str ?: ""
        Text(
            "$keyType ${inspection.hostKey}",
            modifier = Modifier.testTag("net-restore-hostkey"),
            color = Seq1.Display.copy(alpha = 0.85f),
            style = mono(11),
        )
        // Each field defaults on its own. A missing arch or hostname shows as empty, and anything
        // but a value reading as true is labelled legacy BIOS.
        val arch = inspection.i?.get("arch")?.str ?: ""
        val uefi = (inspection.i?.get("uefi") as? JsonPrimitive)?.booleanOrNull == true
        val hostname = inspection.i?.get("hostname")?.str ?: ""
        Text(
            "$arch · ${if (uefi) "UEFI" else "legacy BIOS"} · $hostname" +
                (if (inspection.liveBox) " · THIS IS THE LIVE BOX" else ""),
            color = if (inspection.liveBox) Seq1.Amber300 else Seq1.Display.copy(alpha = 0.5f),
            style = mono(10),
        )
        if (pointer != null) {
            Text(
                "Image ${pointer.version} (${RestoreImage.shortHash(pointer.sha256)}): signed by ACME and co-signed by you.",
                modifier = Modifier.testTag("net-restore-image"),
                color = Seq1.Teal,
                style = mono(10),
            )
        }
        for (d in inspection.disks) {
            // Labels match by serial. If both picks share a serial, the erase label wins, and
            // disks that share a serial, including several with an empty one, all get the same
            // label.
            val pick = when (d.serial) {
                erasePick?.serial -> "ERASE + RESTORE ONTO"
                stickPick?.serial -> "IMAGE DISK"
                else -> null
            }
            Column(
                Modifier.fillMaxWidth()
                    .border(
                        1.dp,
                        if (pick != null) Seq1.Teal.copy(alpha = 0.5f) else Seq1.Display.copy(alpha = 0.1f),
                        DiskShape,
                    )
                    .padding(8.dp)
                    .testTag("net-restore-disk-${d.serial}"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    "${d.path}  ${d.bytes / 1_000_000_000} GB  ${d.model.ifEmpty { "unknown model" }}",
                    color = Seq1.Display.copy(alpha = 0.85f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = mono(11),
                )
                Text(
                    "serial ${d.serial.ifEmpty { "none" }}" +
                        (if (d.mounted) " · IN USE" else "") +
                        (pick?.let { " · $it" } ?: ""),
                    color = if (pick != null) Seq1.Teal else Seq1.Display.copy(alpha = 0.5f),
                    style = mono(10),
                )
                // Only usable disks offer pick controls, so other disks are listed but cannot be
                // chosen here.
                if (d.usable) {
                    Row {
                        Text(
                            "RESTORE ONTO",
                            modifier = Modifier
                                .clickable(role = Role.Button) { onPickErase(d) }
                                .padding(top = 4.dp, end = 16.dp, bottom = 4.dp)
                                .testTag("net-restore-pick-target-${d.serial}"),
                            color = Seq1.Display.copy(alpha = 0.6f),
                            style = mono(10, FontWeight.Bold),
                        )
                        Text(
                            "IMAGE HERE",
                            modifier = Modifier
                                .clickable(role = Role.Button) { onPickStick(d) }
                                .padding(top = 4.dp, bottom = 4.dp)
                                .testTag("net-restore-pick-stick-${d.serial}"),
                            color = Seq1.Display.copy(alpha = 0.6f),
                            style = mono(10, FontWeight.Bold),
                        )
                    }
                }
            }
        }
        // The prepare row appears only with no blockers and a known image pointer. Otherwise
        // nothing here leads to the confirmation.
        if (inspection.blockers.isEmpty() && pointer != null) {
            Spacer(Modifier.padding(top = 2.dp))
            RecoverActionRow(
                null,
                {
                    Text(
                        when {
                            // erasePick is a parameter, so the smart cast to non-null holds in the
                            // later branches.
                            erasePick == null -> "Pick the disk to restore onto."
                            inspection.liveBox -> "Erases ${erasePick.path} on the live box."
                            else -> "Erases ${erasePick.path}."
                        },
                        color = Seq1.Display.copy(alpha = if (acting) 0.35f else 0.6f),
                        style = mono(10),
                    )
                },
                {
                    // Disabled while confirming, so the host key cannot be captured again while
                    // the confirmation is open. Also disabled when the target is the same disk as
                    // the image disk.
                    RecoverButton(
                        "PREPARE RESTORE",
                        "net-restore-prepare",
                        Tone.Plain,
                        !acting && !confirming && erasePick != null && erasePick != stickPick,
                        { onPrepare() },
                    )
                },
            )
        }
    }
}

/**
 * Shows a restore job from its raw relay object: a headline per phase, the latest steps, the
 * relay's next hint, and buttons that depend on whether the job is still running.
 */
@Composable
fun JobView(job: NetJob, acting: Boolean, onCancel: () -> Unit, onNew: () -> Unit) {
    val raw = job.raw
    Column(
        Modifier.fillMaxWidth().testTag("net-restore-job"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Unknown phases are shown verbatim as the headline.
        val headline = when (job.phase) {
            "connecting" -> "Connecting to ${job.host}…"
            "checking" -> "Checking the disks on ${job.host}…"
            "booting" -> "Starting the restore image's installer on ${job.host}…"
            "writing" -> if (job.bytesTotal > 0L) {
                // The total is checked above, so the percentage never divides by zero. Example:
                // 250_000_000 of 1_000_000_000 bytes shows 25% (250 of 1000 MB). A missing
                // bytes_done counts as 0.
                val done = raw["bytes_done"]?.jsonPrimitive?.longOrNull ?: 0L
                "Writing the restore image: ${done * 100 / job.bytesTotal}% " +
                    "(${done / 1_000_000} of ${job.bytesTotal / 1_000_000} MB)"
            } else {
                "Writing the restore image…"
            }
            "verifying" -> "Reading the image back to check every byte…"
            "installing" -> "Handed over: ${job.host} is installing ACME onto disk ${raw["target_serial"]?.str ?: ""}."
            "failed" -> "Stopped: " + (raw["error"]?.str ?: "the restore failed")
            "cancelled" -> "Cancelled. The restore disk was not touched."
            else -> job.phase
        }
        Text(
            headline,
            modifier = Modifier.testTag("net-restore-job-headline"),
            color = if (job.phase == "failed") Seq1.Amber300 else Seq1.Display.copy(alpha = 0.9f),
            style = mono(12, FontWeight.Bold),
        )
        // The last few steps the relay reported.
        val steps = (raw["steps"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.get("says")?.str }
        // Entries that are not objects or lack "says" are dropped before the last four are taken,
        // so fewer lines may show. A missing steps array shows none.
        for (step in (steps ?: emptyList()).takeLast(4)) {
            Text(
                "· $step",
                color = Seq1.Display.copy(alpha = 0.55f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
                style = mono(10),
            )
        }
        val next = raw["next"]?.str ?: ""
        if (next.isNotEmpty()) {
            Text(
                next,
                modifier = Modifier.testTag("net-restore-job-next"),
                color = Seq1.Display.copy(alpha = 0.75f),
                style = mono(11),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cancel is offered only in these four phases, so a running job in booting, installing
            // or an unknown phase cannot be cancelled here.
            if (job.running && job.phase in setOf("connecting", "checking", "writing", "verifying")) {
                RecoverButton("CANCEL", "net-restore-cancel", Tone.Plain, !acting, { onCancel() })
            }
            // Appears once the job stops, whatever its phase, so finished, failed and cancelled
            // jobs all lead back to the form.
            if (!job.running) {
                RecoverButton("NEW RESTORE", "net-restore-new", Tone.Plain, !acting, { onNew() })
            }
        }
    }
}
