/*
 * Tap handler that restores an image onto a disk after an inspection. It checks the chosen restore
 * disk and image disk and reports only the first problem as an error. It then needs a second tap
 * before it builds a RestoreFlow from the current values. That flow goes to act with the scope,
 * the restoreBusy flag and the error state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.HetznerServer
import net.midevio.sessions.core.NetInspection
import net.midevio.sessions.core.NetJob
import net.midevio.sessions.core.NetRestore
import net.midevio.sessions.core.RescueRelay

internal class RestoreAction(
    private val inspection: MutableState<NetInspection?>,
    private val pointer: MutableState<RestoreImage.Pointer?>,
    private val disk: MutableState<NetRestore.Disk?>,
    private val imageDisk: MutableState<NetRestore.Disk?>,
    private val error: MutableState<Pair<String, Boolean>?>,
    private val action: MutableState<String?>,
    private val host: AppHost,
    private val relay: RescueRelay,
    private val line: MutableState<List<String>>,
    private val challenge: MutableState<String?>,
    private val hetzner: MutableState<HetznerServer?>,
    private val job: MutableState<NetJob?>,
    private val scope: CoroutineScope,
    private val restoreBusy: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // With no inspection result or no image pointer, the tap does nothing and sets no error.
        val shown = inspection.value ?: return
        val descriptor = pointer.value ?: return
        val restoreDisk = disk.value
        val imageDisk = imageDisk.value
        val manifestBytes = descriptor.bytes

        // Checks run in order and the first match wins. For example, a distinct, usable restore
        // disk of 15,000,000,000 bytes gets the 16 GB warning, because the limit is the decimal
        // 16,000,000,000.
        val warning: String? = when {
            restoreDisk == null -> "Pick the disk to restore onto."
            imageDisk == null -> "Pick the disk that holds the restore image while it installs."
            restoreDisk.serial == imageDisk.serial ->
                "The restore disk and the image disk must be different disks."
            !restoreDisk.usable || !imageDisk.usable ->
                "That disk is in use or has no serial number."
            restoreDisk.bytes < 16_000_000_000L ->
                "The restore disk must be at least 16 GB."
            // The image disk must hold at least descriptor.bytes. An image disk of exactly that
            // size passes.
            imageDisk.bytes < manifestBytes ->
                "The image disk is smaller than the restore image."
            else -> null
        }

        // A failing check returns before the arming step, so an invalid choice never arms the
        // restore and leaves the arm state as it was.
        if (warning != null) {
            error.value = warning to true
            return
        }

        // The first tap arms the restore, the second one starts it.
        if (action.value != "restore") {
            action.value = "restore"
            return
        }

        // The restore is disarmed before the flow starts, so the next tap arms again rather than
        // starting another restore.
        action.value = null
        act(
            scope, restoreBusy, error,
            RestoreFlow(
                shown,
                host,
                restoreDisk,
                imageDisk,
                descriptor,
                relay,
                error,
                line,
                challenge,
                hetzner,
                job,
                inspection
            )
        )
    }
}
