package net.midevio.kit.core

/**
 * How a client paces its reconnects: a policy config over a pure [delayFor].
 *
 * Two shapes. **State** (`afterRestartMs` / `afterTokenFailureMs`) reconnects fast on expected
 * resume states and backs off on token failures, reserving the slow path for a genuine token failure.
 * **Exponential** (no `fixedMs`) doubles from `baseMs` up to `maxMs` with ± `jitter` spread.
 */
data class BackoffPolicy(
    /** Backoff for the state a supervised restart leaves the connection in. */
    val afterRestartMs: Long = 300,
    /** Backoff for a token-expired/revoked degrade (the slow, real path). */
    val afterTokenFailureMs: Long = 3_000,
    /** A constant delay (ignores [attempt]) — the State shape; null for the exponential shape. */
    val fixedMs: Long? = 2_000,
    val baseMs: Long = 500,
    val maxMs: Long = 8_000,
    val jitter: Double = 0.0,
) {
    companion object {
        /** Fast on expected resume states, slow on a token failure. */
        val STATE = BackoffPolicy()
        /** Exponential capped backoff. */
        val EXPONENTIAL = BackoffPolicy(afterRestartMs = 300, afterTokenFailureMs = 3_000,
            fixedMs = null, baseMs = 500, maxMs = 8_000)
    }

    /**
     * Delay in ms before opening reconnect [attempt] (0-based). [rngDouble] ~ [0,1) drives jitter.
     */
    fun delayFor(degradeCode: Int, attempt: Int, rngDouble: () -> Double = Math::random): Long {
        // For example, jitter 0.2 spreads a raw 1,000 across roughly 800 to 1,200.
        fun jittered(raw: Long): Long =
            if (jitter <= 0) raw else raw + ((rngDouble() * 2 - 1) * jitter * raw).toLong()
        // Degrade codes -2 and 1012 take priority over either shape and ignore attempt and jitter.
        return when (degradeCode) {
            -2 -> afterTokenFailureMs
            1012 -> afterRestartMs
            else -> {
                val f = fixedMs
                // The fixed delay is never jittered.
                if (f != null) f
                else {
                    // With base 500 and max 8,000, attempts 0, 1 and 2 give 500, 1,000 and 2,000,
                    // and attempt 4 hits the 8,000 cap. The shift is clamped at 16 so large
                    // attempts cannot overflow.
                    val raw = minOf(maxMs, baseMs shl minOf(attempt, 16))
                    jittered(raw)
                }
            }
        }
    }
}
