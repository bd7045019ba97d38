package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * One pending gate.
 * Missing fields decode to blank/empty defaults.
 * `kind` is "decision" by default, or "action".
 */
@Serializable
data class Gate(
    val id: String,
    val system: String = "",
    val system_label: String = "",
    val urgent: Boolean = false,
    val raised_ms: Long = 0L,
    val headline: String = "",
    val what_happened: String = "",
    val question: String = "",
    val options: List<GateOption> = emptyList(),
    val details: String = "",
    val kind: String = "decision",
    val images: List<GateImage> = emptyList(),
    /** Optional structured contract; null when the gate carries none. */
    val contract: GateContract? = null,
    /** Owning session, if any. */
    val session: String? = null,
    val facts: List<GateFact> = emptyList(),
    val due_date: String? = null,
    val due_label: String = "",
    val due_ms: Long? = null,
    /** When a held-open gate closes again (epoch ms), null when it is not held open; the older gate list reads it. */
    val openUntil: Long? = null,
    /** Whether the owner overrode the gate by hand; the older gate list reads it. */
    val manualOverride: Boolean = false,
) {
    /** The label to show; falls back to the system id when system_label is blank. */
    val label: String get() = system_label.ifBlank { system }

    /**
     * Exact, case-sensitive match on "action". Any other kind, including blank, "Action" or
     * unrecognised values, gives false, as does the default "decision", so only that one literal
     * string marks an action gate.
     */
    val isAction: Boolean get() = kind == "action"
}
