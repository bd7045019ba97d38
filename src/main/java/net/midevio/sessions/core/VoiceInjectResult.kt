/*
 * Serializable result holding one flag about whether the inject step failed.
 */
package net.midevio.sessions.core

import kotlinx.serialization.Serializable

/**
 * A payload that lacks inject_failed decodes as failed.
 */
@Serializable
data class VoiceInjectResult(val inject_failed: Boolean = true)
