package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * Missing fields decode as ok false, but the no-argument constructor builds a recorded success.
 */
@Serializable
data class GateAnswerResult(
    val ok: Boolean = false,
    val status: String = "",
    val note: String? = null,
) {
    /** A successful answer with status `recorded`. */
    constructor() : this(ok = true, status = "recorded")
}
