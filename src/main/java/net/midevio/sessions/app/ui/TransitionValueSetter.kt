/*
 * Publishes to a produceState scope whether the transition's current and target states satisfy the
 * stored predicate, or false whenever the incoming flag is false.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Transition
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector

class TransitionValueSetter(private val scope: ProduceStateScope<Any?>, private val transition: Transition<Any?>, private val predicate: MutableState<Any?>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The predicate is kept as Any? and is cast to a two-argument Boolean function on each
        // true emit.
        @Suppress("UNCHECKED_CAST")
        scope.value = if (value) (predicate.value as (Any?, Any?) -> Boolean).invoke(transition.currentState, transition.targetState) else false
    }
}
