/*
 * Closed set of stick-flow states; because it is sealed, an exhaustive when over it must handle
 * all five cases.
 */
package net.midevio.sessions.app.ui

import net.midevio.sessions.app.recover.StickTarget

/** The stick flow's user-visible phase. */
sealed interface StickPhase {
    data object Idle : StickPhase
    data class Arming(val target: StickTarget) : StickPhase
    /**
     * A null fraction carries no progress value.
     */
    data class Busy(val line: String, val fraction: Float?, val stickId: String) : StickPhase
    data class Done(val stickId: String, val line: String) : StickPhase
    data class Failed(val message: String) : StickPhase
}
