package net.midevio.sessions.core

import kotlinx.serialization.json.Json

/**
 * Unknown keys from the server are skipped when decoding typed classes.
 */
val json: Json = Json { ignoreUnknownKeys = true }
