package net.midevio.sessions.app

import net.midevio.sessions.core.linkRe

/**
 * The recovery-side links: seq1sessions://sign/{uuid} (a sign request), seq1sessions://cosign
 * (restore co-sign) and seq1sessions://rescue. Anything else gives null.
 */
object DrLinks {
    fun parse(uri: String): Shortcut? {
        val link = uri.trim()
        linkRe.matchEntire(link.substringBefore('?'))?.let { return Shortcut.OpenSign(it.groupValues[1]) }
        val rest = link.removePrefix("seq1sessions://").takeIf { it != link } ?: return null
        return when (rest.substringBefore('?').trim('/')) {
            "cosign" -> Shortcut.OpenCosign
            "rescue" -> Shortcut.OpenRescue
            else -> null
        }
    }
}
