package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.LocalCache
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.TerminalRenderer

// Feed the renderer the raw screen text and emit the rendered blocks. The raw
// screen is cached at most once every 5 seconds per {session, instance}.
internal class TerminalScreenCollector(
    private val collector: FlowCollector<ArrayList<Block>>,
    private val instance: String?,
    private val app: AppHost,
    private val session: String,
    private val renderer: TerminalRenderer,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (instance != null) {
            val cache = (app as SessionsApp).cache
            val now = System.currentTimeMillis()
            // For session "a" and instance "b" the key is "a~b".
            val key = "$session~$instance"
            // With no entry yet the last save counts as 0, so the first screen is always saved.
            val last = cache.lastScreenSave[key] ?: 0L
            if (now - last >= 5_000) {
                // The time is stamped before writing, so a failed write still waits 5 s. With a
                // last save at 10_000, an emit at 14_000 is skipped and one at 15_000 saves.
                cache.lastScreenSave[key] = now
                try { LocalCache.write(cache.termFile(session, instance), value) } catch (_: Throwable) { }
            }
        }
        // Rendering runs on every emit, whether or not the screen was cached.
        collector.emit(renderer.render(value))
    }
}
