/*
 * Draws a pill-shaped row with one round, tappable cell for each emoji in Reactions.PICKER. Cells
 * whose emoji is in selected are tinted, and a tap passes that emoji to onPick. ReactionPicker
 * builds a ReactionPickerLambda and invokes it at once, so every recomposition of the caller
 * redraws the row from the list and callback it is given. The class holds no state of its own.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.core.Reactions

/** Row of reaction emoji; the ones in [selected] are highlighted. */
@Suppress("FunctionNaming", "ktlint:standard:function-naming")
private class ReactionPickerLambda(
    private val selected: List<String>,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The first padding comes before the background and border, so it spaces the pill from
        // what is above. The last padding comes after them and insets the cells inside the
        // outline.
        Row(
            Modifier.padding(top = 4.dp)
                .background(Seq1.Stone900, CircleShape)
                .border(1.dp, Seq1.Display.copy(alpha = 0.15f), CircleShape)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            for (emoji in Reactions.PICKER) {
                // Each emoji gets a spoken label for its click action and content description. The
                // two escaped emoji compared here get their own labels, and every other emoji in
                // PICKER gets "No, stop and rethink".
                val pickedName =
                    if (emoji == "" +
                        "\uD83D\uDC4D"
                    ) {
                        "Yes, go ahead"
                    } else if (emoji == "" +
                        "\uD83D\uDCCC"
                    ) {
                        "Remember this"
                    } else {
                        "No, stop and rethink"
                    }
                // Highlighting is by string equality, so an entry in selected that is not in
                // PICKER tints nothing.
                val active = emoji in selected
                // The cell is clipped to a circle before it is tinted and made clickable, so the
                // tint and the tap feedback stay round. onPick receives the emoji string, not its
                // label.
                Box(
                    Modifier.size(36.dp)
                        .clip(CircleShape)
                        .background(
                            if (active) Seq1.Teal.copy(alpha = 0.2f) else Color.Transparent,
                            CircleShape,
                        ).clickable(onClickLabel = pickedName) { onPick(emoji) }
                        .semantics { contentDescription = pickedName },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(emoji, fontSize = 16.sp)
                }
            }
        }
    }
}

/** The reaction picker: [selected] are highlighted, a pick goes to [onPick]. */
@Composable
fun ReactionPicker(selected: List<String>, onPick: (String) -> Unit) = ReactionPickerLambda(selected, onPick)()
