package net.midevio.sessions.core

/** Login details for a rescue session. */
data class RescueLogin(
    val host: String,
    val port: Int,
    val user: String,
    val password: String,
    val next: String,
)
