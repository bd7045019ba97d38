package net.midevio.sessions.app.ui

import okhttp3.OkHttpClient
import okhttp3.Request
import net.midevio.sessions.core.LinkMeta
import net.midevio.sessions.core.LinkPreview

/**
 * Reads one URL and extracts a preview record. Null on any failure
 * (network, non-HTML, parsing) so callers can negatively cache.
 */
internal suspend fun fetchLinkMeta(url: String, http: OkHttpClient = safeHttp()): LinkMeta? = runCatching {
    val request = Request.Builder()
        .url(url)
        .header("User-Agent", "Mozilla/5.0 (compatible; LinkPreviewBot/1.0; +https://preview.example)")
        .header("Accept", "text/html,application/xhtml+xml")
        .build()
    http.newCall(request).execute().use { resp ->
        val body = resp.body
        // Falls back to the raw Content-Type header when the body reports no media type.
        val ct = body?.contentType()?.toString() ?: resp.header("Content-Type") ?: ""
        // Unsuccessful, non-HTML or bodiless responses yield null, like any thrown failure.
        if (!resp.isSuccessful || !ct.contains("html", ignoreCase = true) || body == null) return@use null
        // Always decoded as UTF-8, whatever charset the response declares.
        val html = String(body.source().inputStream().readAllBytes(), Charsets.UTF_8)
        // Parsed against the final (post-redirect) URL, but keyed by the requested one.
        val meta = LinkPreview.parse(resp.request.url.toString(), html) ?: return@use null
        LinkMeta(url, meta.host, meta.title, meta.description, meta.image)
    }
}.getOrNull()

/** A page's preview card, read through [http]; null when the page gives none. */
internal suspend fun LinkPreview.fetch(http: OkHttpClient, url: String): LinkMeta? = fetchLinkMeta(url, http)
