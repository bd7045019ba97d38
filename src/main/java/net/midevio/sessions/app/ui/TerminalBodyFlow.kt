/*
 * A cold Flow: nothing runs until collect is called, and each call starts its own collection of
 * the source, passing its events to a TerminalBodyMapCollector.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.TerminalRenderer

// Maps each upstream event to a terminal body for the given instance/session.
internal class TerminalBodyFlow(
    private val source: Flow<TermEvent>,
    private val instance: String,
    private val app: AppHost,
    private val session: String,
    private val renderer: TerminalRenderer,
) : Flow<TerminalBody?> {
    /**
     * Each collection gets a new wrapping collector built from the downstream collector and this
     * flow's four context values.
     */
    override suspend fun collect(collector: FlowCollector<TerminalBody?>) =
        source.collect(TerminalBodyMapCollector(collector, instance, app, session, renderer))
}
