package net.midevio.sessions.app.ui

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

/** Recomposes the Header with its captured callbacks and flags. */
class ListPaneLambda47(
    val invocationOuter: () -> Unit,
    val invocationEntry2: () -> Unit,
    val halfElement: () -> Unit,
    val jvmFallsThrough: Boolean,
    val embStrategy: Boolean,
    val embCapacity: () -> Unit,
    val objectIndex: Int,
    val memory: () -> Unit,
    val markerInline: Int,
    val embExpectedState: () -> Unit,
    val costSort: () -> Unit,
    val noCacheStrategy: () -> Unit,
    changed: Int,
) : Function2<Any?, Any?, Any> {
    override fun invoke(p1: Any?, p2: Any?): Any {
        val memory1 = p1 as ComposerImpl
        p2 as Int
        // The changed mask is a fixed constant. Neither p2 nor the constructor's changed value
        // affects it, so Header gets the same flags on every recomposition.
        val finalMarker = AnchoredGroupPath.updateChangedFlags(197047)
        Header(invocationOuter, invocationEntry2, halfElement, jvmFallsThrough, embStrategy, embCapacity, objectIndex, memory, markerInline, embExpectedState, costSort, noCacheStrategy, memory1, finalMarker)
        return Unit
    }
}
