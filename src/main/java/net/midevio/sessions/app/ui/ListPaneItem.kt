/*
 * Renders one of two lazy-list entries, chosen by kind: a tappable error message, or a
 * reconnecting notice with a retry link. Both read the State passed in and act on the
 * SessionsViewModel, so a tap changes the view model's layout or connection rather than local UI
 * state.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.SessionsViewModel

/**
 * kind selects the branch and fixes what state must hold: a non-null String for 0, and a Boolean
 * for any other value.
 */
internal class ListPaneItem(
    private val kind: Int,
    private val model: SessionsViewModel,
    private val state: State<*>,
) {
    /**
     * The LazyItemScope argument is not read; the content depends only on kind and state.value.
     */
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        when (kind) {
            // Error banner
            0 ->
                run {
                    // The cast and !! throw if state holds null or a non-String. Tapping the
                    // banner sets wideLayout to false. Because the padding comes after clickable,
                    // the tappable area includes it.
                    Text(
                        (state.value as String?)!!,
                        style = mono(12),
                        color = Seq1.Red400.copy(alpha = 0.8f),
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .background(Seq1.Red400.copy(alpha = .05f), R4)
                                .border(1.dp, Seq1.Red400.copy(alpha = .2f), R4)
                                .clickable { model.wideLayout = false }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            // Reconnecting indicator
            else ->
                run {
                    // When the Boolean is false, nothing is emitted, so the entry takes no space.
                    // A non-Boolean value throws ClassCastException.
                    if (state.value as Boolean) {
                        Column(
                            modifier = Modifier.padding(top = 48.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The spinner and the label below it share the same 40%-alpha display
                            // color.
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = Seq1.Display.copy(alpha = 0.4f),
                                strokeWidth = 1.5.dp,
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                "Reconnecting…",
                                style = mono(12),
                                color = Seq1.Display.copy(alpha = 0.4f),
                            )
                            // Retry calls model.connect() directly. The 8.dp padding comes after
                            // clickable, so the tappable area includes it.
                            Text(
                                "Retry now",
                                style = mono(12),
                                color = Seq1.Teal,
                                modifier =
                                    Modifier
                                        .clickable { model.connect() }
                                        .padding(8.dp),
                            )
                        }
                    }
                }
        }
    }
}
