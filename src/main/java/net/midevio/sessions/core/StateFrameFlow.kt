/*
 * Wraps several standard flow operators in one class, choosing the operator by an integer kind at
 * collect time. Upstream and operand are untyped and cast only when collected, so a wrong pairing
 * fails then, not at construction.
 */
package net.midevio.sessions.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retryWhen
import net.midevio.sessions.app.ui.RescueMapCollector

/**
 * Flow shared by several operators, selected by [kind]; [upstream] is the source
 * and [operand] the operator's argument (api, action, predicate or renderer).
 */
@Suppress("UNCHECKED_CAST")
internal class StateFrameFlow(private val kind: Int, private val upstream: Any, private val operand: Any) : Flow<Any?> {
    /**
     * Makes an onEach flow (kind 4).
     */
    constructor(flow: Flow<Any?>, action: suspend (Any?) -> Unit) : this(4, flow, action)

    /**
     * Makes an onStart flow (kind 1). The upstream comes second here, the reverse of the primary
     * constructor.
     */
    constructor(action: suspend FlowCollector<Any?>.() -> Unit, upstream: Flow<Any?>) : this(1, upstream, action)

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind) {
            // Kind 0 decodes string frames as StateFrame and drops any that fail.
            0 -> (upstream as Flow<Any?>).collect(StateFrameCollector(collector, operand as SessionsApi, 0))
            1 -> (upstream as Flow<Any?>).onStart(operand as suspend FlowCollector<Any?>.() -> Unit).collect(collector)
            2 -> (upstream as Flow<Any?>)
                .retryWhen(operand as suspend FlowCollector<Any?>.(Throwable, Long) -> Boolean)
                .collect(collector)
            3 -> (upstream as Flow<Any?>).dropWhile(operand as suspend (Any?) -> Boolean).collect(collector)
            4 -> (upstream as Flow<Any?>).onEach(operand as suspend (Any?) -> Unit).collect(collector)
            5 -> {
                // Upstream must be an array of at least three flows; only the first three are
                // combined.
                val sources = upstream as Array<Flow<Any?>>
                val transform = operand as suspend (Any?, Any?, Any?) -> Any?
                combine(sources[0], sources[1], sources[2], transform).collect(collector)
            }
            // Kind 6 maps through RescueMapCollector with mode 0. Any other kind needs another
            // StateFrameFlow upstream and uses mode 1.
            6 -> (upstream as Flow<Any?>).collect(RescueMapCollector(collector, operand as TerminalRenderer, 0))
            else -> (upstream as StateFrameFlow).collect(RescueMapCollector(collector, operand as TerminalRenderer, 1))
        }
    }
}
