/*
 * Parses app deep links into gate shortcuts.
 */
package net.midevio.sessions.app

import kotlin.text.Regex

object GateLinks {
    private val idRe = Regex("^[0-9a-fA-F-]{8,64}$")
    /** Supported: seq1sessions://gates[/{id}[/talk]] */
    fun parse(uri: String): Shortcut.OpenGate? {
        val rest = uri.trim().removePrefix("seq1sessions://").takeIf { it != uri.trim() } ?: return null
        val segs = rest.substringBefore('?').trim('/').split('/')
        if (segs.firstOrNull() != "gates") return null
        val id = segs.getOrNull(1)?.takeIf { idRe.matches(it) }
        return Shortcut.OpenGate(gateKey = id, mutualAid = id != null && segs.getOrNull(2) == "talk")
    }
}
