package net.midevio.kit.core

import kotlinx.serialization.Serializable

/** Client error/diagnostic report. */
@Serializable
internal data class ClientReport(
    val client: String,
    val kind: String,
    val message: String,
    val detail: String = "",
    val screen: String = "",
    val app_version: String = "",
    val device: String = "",
    val window: String = "",
)
