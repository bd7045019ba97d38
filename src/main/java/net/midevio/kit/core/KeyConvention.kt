package net.midevio.kit.core

// Key-naming convention.
data class KeyConvention(
    val id: String,
    val mac: String,
    val other: String,
    val action: String,
    val behaviour: String,
)
