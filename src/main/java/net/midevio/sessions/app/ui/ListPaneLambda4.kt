package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Recomposes a KeyColumn with its captured arguments. */
class ListPaneLambda4(
    val invocationOuter: String,
    val invocationEntry2: List<*>,
    val halfElement: Int,
    val jvmFallsThrough: Boolean,
    val embStrategy: String?,
    val embCapacity: Int,
    val objectIndex: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val memory = p1 as ComposerImpl
        p2 as Int
        // Adding the low bit to the captured mask makes KeyColumn run on recompose. The captured
        // default mask is passed through unchanged.
        val finalMarker = AnchoredGroupPath.updateChangedFlags(embCapacity or 0x1)
        KeyColumn(invocationOuter, invocationEntry2, halfElement, jvmFallsThrough, embStrategy, memory, finalMarker, objectIndex)
        return Unit
    }
}
