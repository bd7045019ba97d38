/*
 * Keeps the eight callbacks, two flags and two integers of one Header call. When invoked inside
 * composition, it passes all twelve to Header in the same order they were given to the
 * constructor.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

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
) {
    @Composable
    operator fun invoke() {
        Header(invocationOuter, invocationEntry2, halfElement, jvmFallsThrough, embStrategy, embCapacity, objectIndex, memory, markerInline, embExpectedState, costSort, noCacheStrategy)
    }
}
