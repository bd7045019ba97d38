/*
 * Bundles tag, gb, model, serial and path into one value compared field by field.
 */
package net.midevio.sessions.app.ui

internal data class ReinstallPlan(
    val tag: String,
    val gb: Long,
    val model: String,
    val serial: String,
    val path: String,
)
