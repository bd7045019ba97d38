/*
 * Skips values while the predicate holds, then forwards the first value that fails it and every
 * value after that; the shared BooleanRef becomes true once dropping has ended.
 */
package net.midevio.sessions.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class DropWhileCollector(private val dropping: Ref.BooleanRef, private val collector: FlowCollector<Any?>, private val predicate: suspend (Any?) -> Boolean) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (dropping.element) {
            collector.emit(value = value)
        } else if (!predicate(value)) {
            // From now on later values bypass the predicate entirely.
            dropping.element = true
            collector.emit(value = value)
        }
    }
}
