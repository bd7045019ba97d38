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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.android.BiometricGate
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.RestoreSteps
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.str

// The pieces the restore panels call: the relay's restore state, the image this device holds,
// starting a network restore, and the restore screen with its panels.

/** Whether the app is unlocked (the biometric lock is not showing). */
internal val AppHost.unlocked: Boolean get() = !BiometricGate.locked.value

/** The provider's login state the relay reports for the network restore. */
data class HetznerCredential(val raw: JsonElement)

/** One labelled field of the restore forms; the password field hides what is typed. */
@Composable
internal fun RecoverTextField(value: String, onChange: (String) -> Unit, label: String, placeholder: String, testTag: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        label = { Text(label, style = mono(10)) },
        placeholder = { Text(placeholder, style = mono(11)) },
        singleLine = true,
        textStyle = mono(12),
        visualTransformation = if (label == "Password") PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/**
 * Reads the network restore's state from the relay into the panel: its challenge, the provider
 * login and the job; a relay without one says so in [line].
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun reloadPanel(
    relay: RescueRelay,
    line: MutableState<*>,
    challenge: MutableState<*>,
    hetzner: MutableState<*>,
    job: MutableState<*>,
) {
    val st = withContext(Dispatchers.IO) { relay.status() }
    if (st == null) {
        (line as MutableState<Any?>).value = "The rescue relay has no network restore yet." to true
        return
    }
    (challenge as MutableState<Any?>).value = st.raw["challenge"]?.str ?: ""
    (hetzner as MutableState<Any?>).value = st.raw["hetzner"]?.let { HetznerCredential(it) }
    (job as MutableState<Any?>).value = (st.raw["job"] as? JsonObject)?.let { NetJob(it) }
}

/** [reloadPanel] with the restore panel's own state types. */
internal suspend fun reloadRestorePanel(
    relay: RescueRelay,
    line: MutableState<Pair<String, Boolean>?>,
    challenge: MutableState<String>,
    hetzner: MutableState<HetznerCredential?>,
    job: MutableState<NetJob?>,
) = reloadPanel(relay, line, challenge, hetzner, job)

/** Starts the restore job with the two signed documents and the rescue password. */
internal suspend fun performRestore(relay: RescueRelay, event: String, cert: String, password: MutableState<String>): NetJob =
    relay.netRestoreStart(event, cert, password.value)

/**
 * Runs one relay action at a time: a tap while [busy] is set does nothing, and a failure is shown
 * as a problem line in [problem].
 */
@Suppress("UNCHECKED_CAST")
internal fun networkRestoreAct(scope: CoroutineScope, busy: MutableState<*>, problem: MutableState<*>, block: suspend () -> Any?) {
    val flag = busy as MutableState<Any?>
    if (flag.value == true) return
    flag.value = true
    scope.launch {
        try {
            block()
        } catch (e: Exception) {
            (problem as MutableState<Any?>).value = (e.message ?: e.toString()) to true
        } finally {
            flag.value = false
        }
    }
}

/** The restore image this device holds, checked against its signatures; null when there is none. */
internal suspend fun RescueRelay.restorePointer(): RestoreImage.Pointer? {
    val app = Platform.current ?: return null
    return withContext(Dispatchers.IO) { RestoreImage.held(app.storageDir, app.identityPubkey) }
}

/**
 * Starts the restore onto the server inspected last: [target] is erased and restored, the image
 * is put on [stick] while it installs. [trustedKey] is the host key the user confirmed; a server
 * that answers with another key since is refused. Both documents are signed on this device
 * ([restoreNetwork]).
 */
internal suspend fun RescueRelay.startRestore(trustedKey: String?, target: String, stick: String?, challenge: String): NetJob {
    val last = inspected ?: error("Inspect the server first.")
    val inspection = last.inspection
    if (trustedKey == null || trustedKey != inspection.hostKey) error("The server's host key changed. Inspect it again.")
    val app = Platform.current ?: error("Sessions is not running.")
    val pointer = restorePointer() ?: error("This device has no verified restore image yet. Fetch it first.")
    val restoreDisk = inspection.disks.firstOrNull { it.serial == target } ?: error("Pick the disk to restore onto.")
    val imageDisk = inspection.disks.firstOrNull { it.serial == stick }
        ?: error("Pick the disk that holds the restore image while it installs.")
    val line = mutableStateOf<Pair<String, Boolean>?>(null)
    val job = mutableStateOf<NetJob?>(null)
    restoreNetwork(
        inspection, app, restoreDisk, imageDisk, pointer, this, line,
        mutableStateOf(challenge), mutableStateOf<HetznerCredential?>(null), job,
        mutableStateOf(last.password), mutableStateOf<NetInspection?>(inspection),
    )
    return job.value ?: error(line.value?.first ?: "The relay started no restore.")
}

/** The restore tools on their own screen, reached from the settings. */
@Composable
fun RestoreScreen(host: AppHost, wide: Boolean, relay: RescueRelay, onClose: () -> Unit) {
    PlatformBackHandler { onClose() }
    Column(Modifier.fillMaxSize().background(Seq1.Stone900).testTag("restore-screen")) {
        RecoverHeader("RESTORE", "Close restore", "restore-close", onClose)
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Column(
                (if (wide) Modifier.widthIn(max = 600.dp) else Modifier).fillMaxWidth()
                    .verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                RestoreStickPanel(
                    host = host, key = RestoreImage.FEED_KEY, enabled = true, onDismiss = {},
                    title = "WRITE A RESTORE STICK",
                    label = "Write the restore image to a USB stick, for a server that has to be rebuilt.",
                )
                NetworkRestorePanel(host, relay)
                RestoreProgressPanel(relay)
                CrucialRestorePanel(host)
                MacVmRestorePanel(host)
            }
        }
    }
}

/** The four restore steps, and the card that carries them on paper. */
@Composable
fun CrucialRestorePanel(host: AppHost) {
    RecoverCard("THE RESTORE STEPS", "restore-steps") {
        RestoreSteps.STEPS.forEachIndexed { i, step ->
            Text("${i + 1}. $step", color = Seq1.Display.copy(alpha = 0.7f), style = mono(11))
        }
        Text(
            "The Crucial drive is only needed when the rebuild asks for it.",
            color = Seq1.Display.copy(alpha = 0.45f),
            style = mono(10),
        )
    }
}

/**
 * Restoring into a virtual machine on a Mac: the steps, and the ARM image this device keeps for
 * it ([imageUrl] is its feed, [imageValue] the key it is signed with).
 */
@Composable
fun MacVmRestorePanel(
    host: AppHost,
    imageUrl: String = "${ServerConfig.baseUrl}/dr/restore-image-arm64/",
    imageValue: String = RestoreImage.FEED_KEY,
) {
    val scope = rememberCoroutineScope()
    val fetching = remember { mutableStateOf(false) }
    val line = remember { mutableStateOf<String?>(null) }
    RecoverCard("RESTORE INTO A MAC VM", "restore-mac-vm") {
        for (step in MAC_VM_STEPS) Text(step, color = Seq1.Display.copy(alpha = 0.7f), style = mono(11))
        line.value?.let { Text(it, modifier = Modifier.testTag("restore-mac-vm-line"), color = Seq1.Display.copy(alpha = 0.6f), style = mono(10)) }
        RecoverButton(if (fetching.value) "FETCHING…" else "FETCH ARM IMAGE", "restore-mac-vm-fetch", Tone.Plain, !fetching.value) {
            fetching.value = true
            scope.launch {
                val result = RestoreImageDownload.run(host, imageUrl, imageValue)
                line.value = when {
                    result == null -> "A download is already running."
                    result.isSuccess -> when (val o = result.getOrNull()) {
                        is RestoreImage.Outcome.Updated -> "Image ${o.pointer.version} downloaded and checked."
                        is RestoreImage.Outcome.Unchanged -> "Image ${o.pointer.version} is already here."
                        null -> null
                    }
                    else -> result.exceptionOrNull()?.message
                }
                fetching.value = false
            }
        }
    }
}

private val MAC_VM_STEPS = listOf(
    "In UTM (or Parallels) make a UEFI virtual machine with 8 cores, 32 GB of memory and a SECOND, blank disk of at least 64 GB: that disk is the restore target.",
    "Attach the image below as a removable USB drive and boot it. The default entry is Rescue and erases nothing.",
    "Choose \"Restore the KESTREL server\" and type the disk confirmation. For a rehearsal add the drill kernel arguments (seq1.drill=1 ...).",
)

/** Reports the bytes of [pointer]'s image checked so far as the job's progress. */
internal fun DurableJobs.Handle.checkpoint(pointer: RestoreImage.Pointer, done: Long) =
    progress(if (pointer.bytes > 0) done.toFloat() / pointer.bytes else null, "Checking the image signature and hash…")


/** Starts fetching the restore image for [key] now; the card follows the download's state. */
internal fun fetchNow(key: String, host: AppHost, fetchNote: MutableState<String?>, fetchedHere: MutableState<Boolean>) {
    fetchNote.value = null
    fetchedHere.value = true
    RestoreImageDownload.start(host, key)
}
