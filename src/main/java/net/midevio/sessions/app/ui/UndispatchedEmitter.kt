/*
 * Forwards each value downstream while running the emit in a fixed coroutine context without
 * redispatch, using kotlinx.coroutines internals that this suppression exposes.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements

class UndispatchedEmitter(downstream: FlowCollector<Any?>, private val context: CoroutineContext) : FlowCollector<Any?> {
    /**
     * Computed once so every emit reuses it.
     */
    private val threadElements: Any = threadContextElements(context)
    /**
     * Built once so every emit passes the same function object.
     */
    private val emitRef: suspend (Any?) -> Unit = { downstream.emit(it) }

    override suspend fun emit(value: Any?) {
        withContextUndispatched(context, value, threadElements, emitRef)
    }
}
