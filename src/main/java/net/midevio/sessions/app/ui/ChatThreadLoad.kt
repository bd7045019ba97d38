/*
 * Streams this chat's messages from the API and hands each emission to the collector built from
 * the screen's log, messages and waiting state.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import net.midevio.kit.core.httpLambda
import net.midevio.sessions.core.principalChatMessages

internal suspend fun ChatThreadScreen.loadChatMessages() {
    api.principalChatMessages(
        chat.name,
        log = chatBodyLogLambda(log),
        headers = httpLambda(),
    ).flowOn(Dispatchers.IO).collect(chatBodyMessageCollector(log, messages, waiting))
}
