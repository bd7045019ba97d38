/*
 * Holds the title, entry list, width number, flag and saved name for one KeyColumn call and
 * replays them on invoke, casting the stored list to string pairs without a check.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable

/** Recomposes a KeyColumn with its captured arguments. */
class ListPaneLambda4(
    val invocationOuter: String,
    val invocationEntry2: List<*>,
    val halfElement: Int,
    val jvmFallsThrough: Boolean,
    val embStrategy: String?,
    val embCapacity: Int,
    val objectIndex: Int,
) {
    @Composable
    operator fun invoke() {
        @Suppress("UNCHECKED_CAST")
        KeyColumn(invocationOuter, invocationEntry2 as List<Pair<String, String>>, halfElement, jvmFallsThrough, embStrategy)
    }
}
