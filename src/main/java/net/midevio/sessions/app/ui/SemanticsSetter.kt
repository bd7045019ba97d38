/*
 * Sets accessibility semantics on a SemanticsConfiguration. `classId` picks which properties are
 * set and `open` picks the wording; every branch returns Unit.
 */
package net.midevio.sessions.app.ui

import androidx.compose.ui.semantics.SemanticsConfiguration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.contentDescription

class SemanticsSetter(val classId: Int, val open: Boolean) :
    (Any) -> Any {
    override fun invoke(p1: Any): Any =
        when (classId) {
            0 -> {
                (p1 as SemanticsConfiguration).apply {
                    contentDescription = "System: open at login, updates, Touch ID"
                    // The state description reads "shown" when open is true and "hidden"
                    // otherwise.
                    this[SemanticsProperties.StateDescription] = if (open) "shown" else "hidden"
                }
                Unit
            }
            1 -> {
                (p1 as SemanticsConfiguration).contentDescription =
                    if (open) "Show this session as chat" else "Show this session as terminal"
                Unit
            }
            else -> {
                (p1 as SemanticsConfiguration)[SemanticsProperties.StateDescription] =
                    if (open) "" else "unavailable"
                Unit
            }
        }
}
