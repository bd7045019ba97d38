/*
 * Supplies the log's newestAt, or null when it is zero or negative.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.core.ChatLog

public class NewestAtProvider(private val log: ChatLog) : () -> Long? {
    override fun invoke(): Long? {
        return if (log.newestAt > 0L) log.newestAt else null
    }
}
