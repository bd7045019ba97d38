@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.AndroidImageBitmap
import net.midevio.sessions.app.Platform
import okhttp3.Request

// Downloads and decodes the image at the URL and caches it by URL.
// A failed request, a body over 25,000,000 bytes or undecodable data give null.
internal fun fetchChatBitmap(url: String): AndroidImageBitmap? = runCatching {
  // A missing Platform throws here, and runCatching turns that into null.
  check(Platform.current != null) { "Platform.install() not called" }
  safeHttp().newCall(Request.Builder().url(url).build()).execute().use { response ->
    if (!response.isSuccessful) null
    else response.body?.bytes()?.takeIf { it.size <= 25_000_000 }?.let { bytes ->
      runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()?.let { AndroidImageBitmap(it) }
    }
  }
}.getOrNull()?.also { bitmap ->
  synchronized(imageCache) { imageCache[url] = bitmap }
}
