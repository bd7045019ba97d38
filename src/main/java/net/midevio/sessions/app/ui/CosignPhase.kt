/*
 * Closed set of UI phases: idle, loading, ready with version, hashes and manifest bytes, signing,
 * then done or failed with a message.
 */
package net.midevio.sessions.app.ui

internal sealed interface CosignPhase {
    data object Nothing : CosignPhase
    data object Loading : CosignPhase
    /**
     * The generated equals compares manifest by array reference, not by its contents.
     */
    data class Ready(
        val version: String,
        val manifestSha: String,
        val imageSha: String,
        val unsigned: String,
        val manifest: ByteArray,
        val arm64: Boolean,
    ) : CosignPhase
    data object Signing : CosignPhase
    data class Done(val version: String) : CosignPhase
    data class Failed(val message: String) : CosignPhase
}
