package net.midevio.sessions.core

/** Summary of one Hetzner server. */
data class HetznerServer(
    val ip: String,
    val name: String,
    val product: String,
    val dc: String,
    val liveBox: Boolean,
)
