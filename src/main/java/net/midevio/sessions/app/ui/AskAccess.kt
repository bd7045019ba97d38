/*
 * Asks the writer for permission on the target and ignores any exception the request throws.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.UsbStickWriter
import net.midevio.sessions.app.recover.StickTarget

private suspend fun askAccess(writer: UsbStickWriter, target: StickTarget) {
  runCatching {
    writer.permission(target)
  }
}
