/*
 * Streams the cached image through StickKey.open with the patch applied, so the digest covers the
 * patched bytes rather than the stored file.
 */
package net.midevio.sessions.app.ui

import net.midevio.kit.core.toHex
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.core.StickKey
import java.security.MessageDigest

/** SHA-256 (hex) of the patched payload we expect to flash. */
internal fun expectedHash(cached: RestoreImage.Cached, patch: StickKey.Patch): String {
  val md = MessageDigest.getInstance("SHA-256")
  StickKey.open(cached.file, patch).use { input ->
    val buf = ByteArray(1 shl 20)
    while (true) {
      val n = input.read(buf)
      // A negative count from read marks the end of the stream.
      if (n < 0) break
      md.update(buf, 0, n)
    }
  }
  return md.digest().toHex()
}
