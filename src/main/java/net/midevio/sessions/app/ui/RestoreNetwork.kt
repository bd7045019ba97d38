/*
 * Builds and signs a network restore request from an inspection result, then starts the restore
 * job off the main thread. After refreshing the panel, it validates every value that goes into the
 * signature and builds the tag list. It then signs the request and a stick certificate with the
 * host signer and checks each signature. Finally it stores the job and clears the password, the
 * inspection and the status line.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage.Pointer
import net.midevio.sessions.core.Ansi
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay
import net.midevio.sessions.core.StickKey

/** Signs the restore request and the stick certificate, then starts the restore job. */
internal suspend fun restoreNetwork(
    inspection: NetInspection,
    app: AppHost,
    restoreDisk: NetRestore.Disk?,
    imageDisk: NetRestore.Disk?,
    pointer: Pointer,
    relay: RescueRelay,
    lineState: MutableState<Pair<String, Boolean>?>,
    challengeState: MutableState<String>,
    hetznerState: MutableState<HetznerCredential?>,
    jobState: MutableState<NetJob?>,
    passwordState: MutableState<String>,
    inspectionState: MutableState<NetInspection?>,
) {
    val sha256 = pointer.sha256
    val raw = inspection.raw
    // Runs before challengeState is read, so the challenge signed below is whatever this reload
    // leaves in that state.
    reloadRestorePanel(relay, lineState, challengeState, hetznerState, jobState)
    val stickPub = Ansi.str(inspection.i?.get("stick_pub"))
        ?: error("The server made no stick key. Inspect again.")
    val signer = app.hostSigner()
    val now = System.currentTimeMillis() / 1000
    val host = inspection.host
    // The port comes from the raw host object and falls back to 22 when that object or its
    // whole-number port is absent.
    val port = (raw["host"]?.jsonObject?.get("port")?.jsonPrimitive?.longOrNull ?: 22L).toInt()
    val user = Ansi.str(raw["host"]?.jsonObject?.get("user")) ?: "root"
    val hostKey = inspection.hostKey
    // Both disks must be non-null here, or the !! throws before anything is signed.
    val restoreSerial = restoreDisk!!.serial
    val imageSerial = imageDisk!!.serial
    val imageName = pointer.image
    val bytes = pointer.bytes
    lineState.value = "Amber 1 of 2: the restore request…" to false
    val challenge = challengeState.value
    val liveBox = inspection.liveBox
    // All checks run before the first signature, so a bad value stops the restore with its message
    // and nothing is signed.
    require(restoreSerial != imageSerial) { "the restore disk and the image disk must differ" }
    require(Ansi.validSerial(restoreSerial) && Ansi.validSerial(imageSerial)) { "unusable disk serial" }
    require(Ansi.hex64(sha256) && Ansi.hex64(stickPub)) { "image hash and stick key must be 64 lowercase hex" }
    require(hostKey.startsWith("SHA256:")) { "host key fingerprint must be SHA256:..." }
    // Values go into the signed event and must be non-empty printable ASCII without quotes or backslashes.
    require(listOf(host, user, imageName, challenge).all { s ->
        s.isNotEmpty() && s.all { it in ' '..'~' && it != '"' && it != '\\' }
    }) { "values must be printable ASCII" }
    val tags = buildList {
        add(listOf("purpose", "seq1-network-restore/1"))
        add(listOf("step", "restore"))
        add(listOf("host", host))
        add(listOf("port", port.toString()))
        add(listOf("user", user))
        add(listOf("hostkey", hostKey))
        add(listOf("target", restoreSerial))
        add(listOf("stick", imageSerial))
        add(listOf("image", imageName))
        add(listOf("sha256", sha256))
        add(listOf("bytes", bytes.toString()))
        add(listOf("stickkey", stickPub))
        add(listOf("challenge", challenge))
        // The request expires 600 seconds after creation, so created_at 1000 gives expiration
        // 1600.
        add(listOf("expiration", (now + 600L).toString()))
        // The override tag is added only when the inspection reports a live box; otherwise the
        // list holds fourteen tags.
        if (liveBox) add(listOf("override", "healthy"))
    }
    val requestUnsigned = buildJsonObject {
        put("pubkey", signer.pubkey)
        put("created_at", now)
        put("kind", 27305)
        put("tags", JsonArray(tags.map { tag -> JsonArray(tag.map { JsonPrimitive(it) }) }))
        put("content", "Restore SEQ1 onto $host: ERASE disk $restoreSerial, image on disk $imageSerial")
    }.toString()
    // Each signed result goes back, with its unsigned text, to a check before it is used.
    val restoreEvent = signer.signEvent(requestUnsigned)
        .also { Ansi.checkSigned(it, requestUnsigned) }
    lineState.value = "Amber 2 of 2: the server's stick certificate…" to false
    val certUnsigned = StickKey.unsignedCert(signer.pubkey, stickPub, sha256, now)
    val cert = signer.signEvent(certUnsigned).also {
        StickKey.checkSignedCert(it, certUnsigned)
    }
    // The restore call runs on the IO dispatcher; if it throws, the updates below are skipped, so
    // the password and inspection stay set.
    val job = withContext(Dispatchers.IO) {
        performRestore(relay, restoreEvent, cert, passwordState)
    }
    jobState.value = job
    passwordState.value = ""
    inspectionState.value = null
    lineState.value = null
}
