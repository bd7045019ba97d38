/*
 * Fills the produced state with a link preview at most once, reading and writing the shared
 * metaCache under its lock.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.core.LinkMeta
import net.midevio.sessions.core.LinkPreview

internal suspend inline fun ProduceStateScope<LinkMeta?>.loadLinkMeta(allowed: Boolean, url: String) {
    if (!allowed || value != null || synchronized(metaCache) { metaCache[url] === NoPreview }) return
    if (!LinkPreview.previewable(url)) return
    // A null fetch is cached as NoPreview, so later calls for this URL stop at the first check.
    value = withContext(Dispatchers.IO) { fetchLinkMeta(url) }
        .also { synchronized(metaCache) { metaCache[url] = it ?: NoPreview } }
}
