package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay

/** Log in to the rescue system from this device, read the disks and verify the signed restore
 * image, then preselect the target disk and the stick. */
internal suspend fun inspectNetwork(
    line: MutableState<Pair<String, Boolean>>,
    port: MutableState<String>,
    relay: RescueRelay,
    host: MutableState<String>,
    user: MutableState<String>,
    password: MutableState<String>,
    app: AppHost,
    inspectionState: MutableState<NetInspection?>,
    imageState: MutableState<RestoreImage.Pointer?>,
    target: MutableState<NetRestore.Disk?>,
    stick: MutableState<NetRestore.Disk?>,
    challenge: MutableState<Map<String, Any>?>,
    hetzner: MutableState<Map<String, Any?>?>,
    job: MutableState<Map<String, Any>?>,
) {
    line.value = "Logging in to the rescue system…" to false
    // A non-numeric port throws here, before any network call is made.
    val portN = port.value.trim().toIntOrNull()
        ?: error("The ssh port must be a number.")
    // The two calls run one after the other, so a failed login means the image is never probed.
    val inspection = withContext(Dispatchers.IO) { loadInspection(relay, portN, host, user, password) }
    val image = withContext(Dispatchers.IO) { probeRestoreImage(app) }

    // State is written only after both calls succeed, so a failure in either leaves earlier values
    // in place.
    inspectionState.value = inspection
    imageState.value = image
    // The target is the largest usable disk of at least 16 GB.
    target.value = inspection.disks
        .filter { it.usable && it.bytes >= 16_000_000_000L }
        .maxByOrNull { it.bytes }
    // The stick has to hold the whole image; the smallest such usable disk other than the target is picked.
    stick.value = inspection.disks
        .filter { it.usable && it != target.value && it.bytes >= image.bytes }
        .minByOrNull { it.bytes }
    reloadPanel(relay, line, challenge, hetzner, job)
    line.value = if (inspection.blockers.isEmpty()) {
        "Found ${inspection.disks.size} disks. Check the host key and the two disks, " +
            "then ERASE AND RESTORE." to false
    } else {
        // Blockers are joined into one line shown as an error instead of the disk summary.
        inspection.blockers.joinToString(" ") to true
    }
}
