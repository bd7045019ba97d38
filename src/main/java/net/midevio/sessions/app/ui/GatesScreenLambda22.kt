package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Restarts SystemBadge with the captured arguments.
class GatesScreenLambda22(
    val label: String,
    val pRef: Int,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The defaults mask is passed unchanged so omitted parameters keep their defaults. ORing
        // changed with 1 forces recomposition.
        SystemBadge(label, pRef, p1, updateChangedFlags(changed or 1), defaults)
    }
}
