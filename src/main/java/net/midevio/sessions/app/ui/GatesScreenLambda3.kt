/*
 * Draws one text of a Gate through LinkedText: kind 0 shows details in smaller, dimmer 10-point
 * mono type; other kinds show what_happened in 11-point type at 0.70 alpha.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.Gate

// kind 0 shows the gate's details, any other kind what happened at the gate
internal class GatesScreenLambda3(
    private val gate: Gate,
    private val kind: Int
) {
    @Composable
    operator fun invoke() {
        // Any kind other than 0, negatives included, falls to the what_happened branch.
        when (kind) {
            0 -> LinkedText(
                text  = gate.details,
                style = mono(10).copy(lineHeight = 15.sp),
                color = Seq1.Display.copy(alpha = 0.55f),
            )
            else -> LinkedText(
                text  = gate.what_happened,
                style = mono(11).copy(lineHeight = 17.sp),
                color = Seq1.Display.copy(alpha = 0.70f),
            )
        }
    }
}
