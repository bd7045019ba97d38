package net.midevio.sessions.core

// The outcome of a box action: either it was done (possibly as a dry run), or it was refused.
// [rescuePassword] is a secret and must not be logged.
sealed interface BoxActionResult {
    data class Done(val dryRun: Boolean, val calls: List<String>, val rescuePassword: String?) : BoxActionResult
    /**
     * A refusal pairs a readable reason with a numeric status code.
     */
    data class Refused(val reason: String, val status: Int) : BoxActionResult
}
