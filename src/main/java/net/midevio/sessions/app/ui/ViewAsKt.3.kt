package net.midevio.sessions.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.launch
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.RestoreImageRefresh
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.core.ServerConfig

/**
 * The restore stick card: picks a USB stick, arms it and follows the stick write, which runs as a durable job.
 */
@Composable
fun RestoreStickPanel(
    host: AppHost,
    modifier: Modifier = Modifier,
    url: String = "${ServerConfig.baseUrl}/dr/restore-image/",
    key: String,
    enabled: Boolean,
    onDismiss: () -> Unit,
    title: String,
    label: String,
) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    /** The verified image's metadata, once it has been fetched. */
    var ptr by remember { mutableStateOf<RestoreImage.Pointer?>(null) }
    var fetching by remember { mutableStateOf(false) }
    var fetchErr by remember { mutableStateOf<String?>(null) }
    val jobs = remember(host) { DurableJobs.of(host) }
    /** The stick write among the durable jobs, if there is one. */
    val job = jobs.jobs.collectAsState().value.firstOrNull { it.kind == "stick-write" }
    var sheet by remember { mutableStateOf<StickTarget?>(null) }
    val armed = sheet
    // Order matters: a running write outranks an armed stick, and an armed stick hides a finished
    // write's Done or Failed state until it is started or cleared.
    val phase = when {
        job != null && job.running -> StickPhase.Busy(job.line, job.fraction, job.subject)
        armed != null -> StickPhase.Arming(armed)
        job == null -> StickPhase.Idle
        job.status == DurableJobs.Status.Done -> StickPhase.Done(job.subject, job.line)
        else -> StickPhase.Failed(job.line)
    }
    // These let the long-lived stick collector read the current phase and job without restarting
    // each time they change.
    val latestPhase by rememberUpdatedState(phase)
    val latestJob by rememberUpdatedState(job)
    var found by remember { mutableStateOf<List<StickTarget>>(emptyList()) }
    var pick by remember { mutableStateOf<String?>(null) }
    var pkgBusy by remember { mutableStateOf(false) }
    // This collects every stick id ever seen, in first-seen order, and is never pruned.
    val catalogue = remember { LinkedHashSet<String>() }
    // The host must be a SessionsApp, because this cast throws otherwise.
    val stickWriter = (host as SessionsApp).stickWriter
    val rawDiskOk = host.clientName == "android"

    /**
     * Clears the pointer and starts fetching: the bundled key is enqueued on the app, any other key is downloaded.
     */
    fun fetchNow() {
        ptr = null
        fetching = true
        // This is an exact string match, so any other key goes through the download path.
        if (key == "ga2dzlHJZyyOE/bOEz8M4MbzEoFRMwTzflZkn+zY7HM=") {
            RestoreImageRefresh.enqueue(host as SessionsApp)
            return
        }
        RestoreImageDownload.start(host, key)
    }

    // Fetch once when the panel opens.
    LaunchedEffect(Unit) { fetchNow() }

    // Follows the attached sticks; a stick pulled during its write cancels that write.
    LaunchedEffect(stickWriter) {
        stickWriter.sticks.collect { sticks ->
            found = sticks
            catalogue.addAll(sticks.map { it.id })
            val running = latestJob
            // A write is cancelled only while it is Busy and its subject stick has left the
            // attached list.
            if (running != null && latestPhase is StickPhase.Busy && sticks.none { it.id == running.subject }) {
                scope.launch { jobs.cancel(running) }
            }
        }
    }

    // A stick that still needs access cannot stay armed.
    LaunchedEffect(sheet) {
        // Clearing sheet starts this effect again, and that second run changes nothing.
        if (sheet?.needsAccess == true) sheet = null
    }

    val download by RestoreImageDownload.state.collectAsState()
    var autoFetched by remember { mutableStateOf(false) }

    // Once the download reports Ready, the pointer is read again from the downloaded image.
    LaunchedEffect(download) {
        if (download is RestoreImageDownload.State.Done) ptr = RestoreImage.pointer(host, key)
    }

    // fetchNow sets fetching to true, which starts this effect; the finally block clears fetching
    // and sets autoFetched even after an IOException, so a failed fetch can be retried.
    LaunchedEffect(fetching) {
        if (!fetching) return@LaunchedEffect
        fetchErr = null
        try {
            ptr = RestoreImage.pointer(host, key)
        } catch (e: IOException) {
            fetchErr = e.message
        } finally {
            autoFetched = true
            fetching = false
        }
    }

    val pointer = ptr
    val ready = found.filter { !it.needsAccess }
    // The user's pick comes first, then the first stick not needing access, then any stick; this
    // is null when no stick is attached.
    val fallback = found.firstOrNull { it.id == pick } ?: ready.firstOrNull() ?: found.firstOrNull()
    val jobStick = when (phase) { is StickPhase.Busy -> phase.stickId; is StickPhase.Done -> phase.stickId; else -> null }
    // An armed stick wins; otherwise the stick of the current write, if it is still attached.
    val chosen = when {
        phase is StickPhase.Arming -> phase.target
        jobStick != null -> found.firstOrNull { it.id == jobStick } ?: fallback
        else -> fallback
    }

    RecoverCard(title, "restore-stick", modifier) {
        ArmRestoreStick(
            host = host,
            label = label,
            phase = phase,
            pointer = pointer,
            stickWriter = stickWriter,
            target = chosen,
            rawDiskOk = rawDiskOk,
            enabled = enabled,
            fetching = fetching,
            fetchError = fetchErr,
            download = download,
            autoFetched = autoFetched,
            found = found,
            pick = pick,
            catalogue = catalogue,
            packaging = pkgBusy,
            onPackaging = { pkgBusy = it },
            onPick = { pick = it },
            onArm = { sheet = it },
            onFetch = { fetchNow() },
            onStart = { sheet = null },
            onDismiss = {
                job?.let { scope.launch { jobs.cancel(it) } }
                onDismiss()
            },
        )
    }
}

@Composable
fun RootScreen(host: AppHost) {
    // A new view-as epoch rebuilds the owner's screen from scratch.
    key(ViewAs.epoch.collectAsState().value) {
        OwnerRootScreen(host)
    }
    ViewAsHost(host)
}

/** A tappable icon centred in a fixed 28dp touch target. */
@Composable
fun RowIcon(icon: ImageVector, contentDescription: String, tint: Color, size: Int, onClick: () -> Unit) {
    // The box keeps the 28dp target, so a size above 28 still renders at 28dp.
    Box(Modifier.size(28.dp).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription, Modifier.size(size.dp), tint)
    }
}
