/*
 * Verifies the cached image for the key and hands each value it reports, together with the
 * pointer, to handle.checkpoint; any exception, including a host that is not a SessionsApp, comes
 * back as a failed Result.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.jobs.DurableJobs
import net.midevio.sessions.app.recover.RestoreImage

internal fun verifyCached(
  host: AppHost,
  key: String,
  pointer: RestoreImage.Pointer,
  handle: DurableJobs.Handle,
) = runCatching {
  val app = host as SessionsApp
  RestoreImage.verifyCached(app.storageDir, app.identityPubkey, key) { handle.checkpoint(pointer, it) }
}
