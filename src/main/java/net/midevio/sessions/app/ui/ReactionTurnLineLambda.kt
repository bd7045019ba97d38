/*
 * Shows one centred line "<label> on: <target>" in faded monospace text. When detail is present, a
 * small gap and the detail text follow at 11sp. ReactionTurnLine builds the holder class and
 * invokes it straight away, and nothing is kept between recompositions.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

@Suppress("FunctionNaming", "ktlint:standard:function-naming")
private class ReactionTurnLineLambda(
    private val label: String,
    private val target: String,
    private val detail: String?,
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The weight with fill = false has this text measured after the detail, so a long
            // label shrinks and wraps instead of pushing the detail off the row. A short label
            // still takes only its own width, which keeps the pair centred. Past two lines the
            // text ends in an ellipsis.
            Text(
                "$label on: $target",
                Modifier.weight(1f, fill = false),
                color = Seq1.Display.copy(alpha = 0.45f),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = mono(10),
            )
            // When detail is null, both the spacer and the second text are left out, so only the
            // label line is centred.
            if (detail != null) {
                Spacer(Modifier.width(6.dp))
                Text(detail, fontSize = 11.sp)
            }
        }
    }
}

/** A reaction turn of the user's: "<emoji> on: <target>", with the session's status word, if any. */
@Composable
fun ReactionTurnLine(label: String, target: String, detail: String?) = ReactionTurnLineLambda(label, target, detail)()
