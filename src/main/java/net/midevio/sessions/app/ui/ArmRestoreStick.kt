/*
 * Renders the body of the restore stick card from state its caller owns, keeping only the print
 * note for itself. Drawing runs top to bottom: the intro, a line for the image this device holds
 * with the download line from downloadLine beneath it, the print link, the list of plugged-in
 * sticks, a status slot chosen by phase, and then one action button. Picking a stick and arming it
 * go back to the caller through onPick and onArm. ERASE starts the write job itself and ALLOW asks
 * stickWriter for access, so those two taps change nothing through the callbacks except onStart.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.UsbStickWriter
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.Recover
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageDownload
import net.midevio.sessions.app.recover.StickTarget

/**
 * The body of the restore stick card: the image held on this device, the sticks plugged in, and
 * one button by phase: ERASE while a stick is armed, WRITING while a write runs, ALLOW for a stick
 * that needs access, otherwise WRITE (which arms the stick). ERASE starts the write as a durable
 * job ([writeStick]) and calls [onStart].
 */
@Composable
internal fun ArmRestoreStick(
    host: AppHost,
    label: String,
    phase: StickPhase,
    pointer: RestoreImage.Pointer?,
    stickWriter: UsbStickWriter,
    target: StickTarget?,
    rawDiskOk: Boolean,
    enabled: Boolean,
    fetching: Boolean,
    fetchError: String?,
    download: RestoreImageDownload.State,
    autoFetched: Boolean,
    found: List<StickTarget>,
    pick: String?,
    catalogue: Set<String>,
    packaging: Boolean,
    onPackaging: (Boolean) -> Unit,
    onPick: (String) -> Unit,
    onArm: (StickTarget) -> Unit,
    onFetch: () -> Unit,
    onStart: () -> Unit,
    onDismiss: () -> Unit,
) {
    Text(label, Modifier.testTag("restore-stick-intro"), color = Seq1.Display.copy(alpha = 0.8f), style = mono(12))
    // What this device holds: looking, nothing yet (or why not), or the verified image.
    val held = when {
        // The looking line shows only while nothing is held, so a refetch while an image is
        // present still shows that image.
        fetching && pointer == null -> "Looking for the restore image…"
        pointer != null -> {
            // An empty publication time reaches Recover.label as null, and only the first three
            // space-separated words of its result are kept; the digest shows its first eight
            // characters.
            val published = Recover.label(pointer.publishedAt.ifEmpty { null }).split(" ").take(3).joinToString(" ")
            "Image ${pointer.version} · $published · ${pointer.sha256.take(8)}"
        }
        // A fetch error shows only when no image is held, so a failed refresh leaves the held
        // image line in place.
        fetchError != null -> fetchError
        else -> "No image on this device yet. It downloads by itself on Wi-Fi."
    }
    Text(held, Modifier.testTag("restore-image-held"), color = Seq1.Display.copy(alpha = 0.6f), style = mono(11), maxLines = 2, overflow = TextOverflow.Ellipsis)
    downloadLine(download)?.let { Text(it, Modifier.testTag("restore-image-download"), color = Seq1.Display.copy(alpha = 0.5f), style = mono(10)) }
    // FETCH NOW appears only once the automatic fetch has run, found no image and is not running
    // again.
    if (pointer == null && autoFetched && !fetching) {
        RecoverLink("FETCH NOW", "restore-image-fetch") { onFetch() }
    }
    // The printed card has the same steps and names the image; a card that can't print says why.
    val printNote = remember { mutableStateOf<String?>(null) }
    // The print action is remembered per host and pointer and is handed printNote, so a card that
    // can't print can set the line shown just below.
    RecoverLink("PRINT CARD", "restore-print-card", remember(host, pointer) { PlatformUiLambda4(host, pointer, printNote, 10) })
    printNote.value?.let { StatusSlot(it, "restore-print-note") }
    // The sticks plugged in; a tap picks one.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (found.isEmpty()) {
            Text("Plug in a USB stick of at least 8 GB.", Modifier.testTag("stick-none"), color = Seq1.Display.copy(alpha = 0.5f), style = mono(11))
        }
        for (stick in found) {
            // A stick is marked as chosen by matching ids rather than objects, so a refreshed
            // entry for the same stick keeps its mark.
            val chosen = stick.id == target?.id
            // The size uses integer division by 1_000_000_000, so 15_500_000_000 bytes shows as 15
            // GB; a stick that needs access shows that note instead of a size.
            Text(
                (if (chosen) "▸ " else "  ") + stick.name +
                    (if (stick.needsAccess) " · needs access" else " · ${stick.bytes / 1_000_000_000} GB"),
                Modifier.fillMaxWidth().clickable { onPick(stick.id) }.padding(vertical = 4.dp).testTag("stick-${stick.id}"),
                color = if (chosen) Seq1.Teal else Seq1.Display.copy(alpha = 0.6f),
                style = mono(11),
            )
        }
    }
    when (phase) {
        is StickPhase.Busy -> {
            // A busy phase with no known fraction draws the bar at zero.
            RecoverProgress(phase.fraction ?: 0f)
            StatusSlot(phase.line, "stick-line")
        }
        is StickPhase.Done -> StatusSlot(phase.line, "stick-done", Seq1.Teal)
        is StickPhase.Failed -> StatusSlot(phase.message, "stick-failed", Seq1.Amber300)
        is StickPhase.Arming -> StatusSlot(
            "This erases ${phase.target.name} (${phase.target.bytes / 1_000_000_000} GB). Tap ERASE to write the restore image to it.",
            "stick-arming", Seq1.Amber300,
        )
        StickPhase.Idle -> {}
    }
    // DISMISS is offered only after the write has finished or failed.
    RecoverActionRow(
        null,
        { if (phase is StickPhase.Done || phase is StickPhase.Failed) RecoverLink("DISMISS", "stick-dismiss") { onDismiss() } },
        {
            // The phase checks come first, so an armed or busy stick keeps its button even when
            // the picked target needs access.
            when {
                phase is StickPhase.Arming -> RecoverButton("ERASE", "stick-confirm", Tone.Danger, enabled && pointer != null) {
                    // The armed stick is taken from the phase at tap time, not from the current
                    // pick.
                    val armed = phase.target
                    val image = pointer ?: return@RecoverButton
                    // The job is started under the stick's id, and onStart runs as soon as the job
                    // has been started, not when the write ends.
                    DurableJobs.of(host).start("stick-write", "Writing the restore stick", armed.id) { handle ->
                        writeStick(handle, host, stickWriter, armed, RestoreImage.FEED_KEY, image)
                    }
                    onStart()
                }
                phase is StickPhase.Busy -> RecoverButton("WRITING", "stick-busy", Tone.Plain, false) {}
                // Granting access is left to stickWriter; the phase does not change here.
                target != null && target.needsAccess -> RecoverButton("ALLOW", "stick-allow", Tone.Plain, true) {
                    stickWriter.requestAccess(target)
                }
                else -> RecoverButton(
                    "WRITE", "stick-write", Tone.Main,
                    enabled && pointer != null && target != null && !target.needsAccess,
                ) { target?.let(onArm) }
            }
        },
    )
}

/** The download's progress as a line, or null when there is nothing to say. */
private fun downloadLine(state: RestoreImageDownload.State): String? = when (state) {
    // Idle adds no line, and neither does a finished check that found nothing new.
    RestoreImageDownload.State.Idle -> null
    is RestoreImageDownload.State.Busy -> when (val p = state.progress) {
        // Sizes are whole megabytes by integer division, so 1_999_999 bytes done reads as 1 MB.
        RestoreImage.Progress.Checking -> "Checking for a new image…"
        is RestoreImage.Progress.Downloading -> "Downloading: ${p.done / 1_000_000} of ${p.total / 1_000_000} MB"
        is RestoreImage.Progress.Retrying -> "Connection dropped, resuming in ${p.inSecs} s (${p.done / 1_000_000} MB kept)"
        is RestoreImage.Progress.Verifying -> "Checking the download against its signature…"
    }
    is RestoreImageDownload.State.Done -> if (state.updated) "Image ${state.version} downloaded and checked." else null
    is RestoreImageDownload.State.Failed -> state.message
    RestoreImageDownload.State.AwaitingCosign -> "A new image is waiting for your co-signature."
}
