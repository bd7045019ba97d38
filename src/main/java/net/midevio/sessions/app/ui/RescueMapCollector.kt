package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.FlowCollector
import net.midevio.sessions.core.TerminalRenderer

/**
 * The map step of StateFrameFlow's terminal kinds: each screen is passed on rendered ([kind] 0,
 * [TerminalRenderer.render]) or as its visible text (any other kind, [TerminalRenderer.visibleText]).
 */
internal class RescueMapCollector(
    private val downstream: FlowCollector<Any?>,
    private val renderer: TerminalRenderer,
    private val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val screen = value as String
        downstream.emit(if (kind == 0) renderer.render(screen) else renderer.visibleText(screen))
    }
}
