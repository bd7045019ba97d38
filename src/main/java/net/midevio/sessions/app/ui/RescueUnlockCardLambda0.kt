/*
 * Renders one of two card bodies for the disk unlock screen, chosen by classId, from a single
 * shared state that is read again on every recomposition. With classId 0 the state holds an
 * optional DiskUnlockRequest, and its presence and sealed key pick the help sentence. With any
 * other classId the state holds a list that is drawn as terminal scrollback inside a fixed-height
 * framed box.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.core.DiskUnlockRequest

/** Card bodies of the disk unlock screen; [classId] picks the help text (0) or the terminal scrollback (else). */
class RescueUnlockCardLambda0(
    private val classId: Int,
    private val state: MutableState<*>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        when (classId) {
            0 -> {
                // The text follows three cases in order: no request yet gives the waiting text; a
                // request without a sealed key points to the paper sheet; a request with a sealed
                // key gives the YubiKey text.
                Text(
                    text = when {
                        (state.value as DiskUnlockRequest?) == null ->
                            "This server's disk is encrypted. Waiting for it to send its sealed key\u2026"
                        (state.value as DiskUnlockRequest?)?.sealed == null ->
                            "This server's disk is encrypted, and it has no sealed key: use the paper sheet's disk key."
                        else -> "This server's disk is encrypted and waiting for its key. Open it with your YubiKey " +
                            "below: the key goes to the server end-to-end encrypted. Nothing is typed into the server."
                    },
                    modifier = Modifier.testTag("rescue-unlock-text"),
                    color = Seq1.Display.copy(alpha = 0.7f),
                    style = mono(11),
                )
            }

            else -> {
                // Background and border get the same shape so the outline matches the fill.
                // Padding comes after the border, so content sits 8dp inside it.
                val shape = RecoverButtonShape
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(240.dp)
                        .background(Seq1.TermBg, shape)
                        .border(1.dp, Seq1.Display.copy(alpha = 0.08f), shape)
                        .padding(8.dp),
                ) {
                    // The cast only checks that the value is a List; its element type is not
                    // checked at runtime.
                    @Suppress("UNCHECKED_CAST")
                    TerminalScrollback(state.value as List<Nothing>, Modifier.fillMaxSize())
                }
            }
        }
    }
}
