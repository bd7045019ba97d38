package net.midevio.sessions.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.UsbStickWriter
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.StickTarget

/**
 * The `write` durable job: sign the stick's own key into the cached restore image, write the image to
 * the stick and check it. Every failure says what to do next.
 */
internal suspend fun writeStick(
    handle: DurableJobs.Handle,
    host: AppHost,
    writer: UsbStickWriter,
    target: StickTarget,
    key: String,
    held: RestoreImage.Pointer,
): String {
    handle.progress(0f, "Checking the image signature and hash…")
    // A failed load gives its own message; a missing image comes back as null and gets the fetch
    // hint.
    val got = withContext(Dispatchers.IO) { verifyCached(host, key, held, handle) }.getOrElse { cause ->
        throw DurableJobs.Failed(cause.message ?: "The restore image failed its check.")
    } ?: throw DurableJobs.Failed("This device has no restore image yet. Connect to Wi-Fi and tap Fetch now.")
    // This runs before the signing step, so the user is never asked to approve in Amber for an
    // image that cannot carry the key.
    locateStickCfg(got.file)
        ?: throw DurableJobs.Failed(
            "This image is too old to carry the stick's own key. Tap FETCH NOW for the current image, " +
                "then WRITE again.",
        )

    handle.progress(null, "Approve in Amber: this signs the stick's own key.")
    // The patch is built before anything touches the stick, so a refusal here leaves the stick as
    // it was.
    val patch = stickKeyPatch(host, got.file, got.pointer.sha256)
        ?: throw DurableJobs.Failed(
            "Amber did not sign the stick's key, so Rescue could not open it. Nothing was written. Tap " +
                "WRITE to try again.",
        )

    handle.progress(null, "Preparing the stick…")
    val expect = withContext(Dispatchers.IO) { expectedHash(got, patch) }

    handle.progress(0f, "Writing… keep the stick plugged in.")
    // The writer returns an error message, or null when the stick was written and checked.
    return writer.write(target, got.pointer.bytes, got.file, patch, { handle.progress(it, "Writing… keep the stick plugged in.") }, expect)
        ?.let { throw DurableJobs.Failed(it) } ?: "Done and checked. Plug the stick into the server; Rescue opens it in one tap."
}
