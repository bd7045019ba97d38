package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.core.TerminalRenderer

/**
 * Renders each terminal text chunk into rows and passes them on to [collector].
 */
class RescueTerminalLines(
    private val collector: FlowCollector<ArrayList<*>>,
    private val renderer: TerminalRenderer,
) : FlowCollector<String> {
    /**
     * One rendered batch per chunk, in order, and renderer errors propagate uncaught.
     */
    override suspend fun emit(value: String) = collector.emit(renderer.render(value))
}
