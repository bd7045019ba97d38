package net.midevio.sessions.core

/**
 * Result of a grant request: Granted carries an optional expiry and whether
 * the grant was touched; Refused carries the reason and a status code.
 */
sealed interface GrantResult {
    data class Granted(val expiresAt: Long?, val touched: Boolean) : GrantResult
    data class Refused(val reason: String, val status: Int) : GrantResult {
        /**
         * Hashes the same two fields the generated equals compares, so equal Refused values always
         * hash alike.
         */
        override fun hashCode(): Int = status.hashCode() * 31 + reason.hashCode()

        override fun toString(): String = "Refused(status=$status, reason=$reason)"
    }
}
