/*
 * Returns the held restore pointer for key, reading the storage directory and identity key from
 * the host cast to SessionsApp.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.recover.RestoreImage

internal suspend fun restoreStickLoadHeldAlt(
    app: AppHost,
    key: String,
): RestoreImage.Pointer? = RestoreImage.held((app as SessionsApp).storageDir, app.identityPubkey, key)
