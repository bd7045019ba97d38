package net.midevio.sessions.app.ui

/** The state of a rescue step: idle, busy with a status line, or failed with a problem line. */
internal sealed interface RescueStep {
    /**
     * A data object has value equality and prints as "Idle".
     */
    data object Idle : RescueStep

    data class Busy(val line: String) : RescueStep

    data class Problem(val line: String) : RescueStep
}
