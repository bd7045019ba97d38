/*
 * Yields the log's newestAt minus 600 when it is positive, else null; for example 1000 gives 400.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.ChatLog

class ReadCutoffProvider(private val log: ChatLog) : () -> Long? {
    override fun invoke(): Long? {
        val newestAt = if (log.newestAt > 0L) log.newestAt else null
        return if (newestAt != null) newestAt - 600 else null
    }
}
