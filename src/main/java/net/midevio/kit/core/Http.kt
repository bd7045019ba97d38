package net.midevio.kit.core

import kotlinx.serialization.json.Json

// Shared JSON codec for Kit HTTP clients: ignore unknown fields,
// omit null optionals on encode.
val KitJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    // Non-null defaults are still written, while null fields stay omitted.
    encodeDefaults = true
}
