/*
 * Repeats one SystemBadge call from stored arguments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Restarts SystemBadge with the captured arguments.
class GatesScreenLambda22(
    val label: String,
    val pRef: Int,
    val changed: Int,
    val defaults: Int,
) {
    @Composable
    operator fun invoke() {
        // If bit 0b10 of defaults is set, pRef is left out so SystemBadge's own default applies;
        // otherwise pRef is passed.
        if (defaults and 0b10 != 0) SystemBadge(label) else SystemBadge(label, pRef)
    }
}
