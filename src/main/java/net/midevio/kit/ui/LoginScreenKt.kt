package net.midevio.kit.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.midevio.kit.android.AmberSignIn

/** The full-screen sign-in. When [locked], only the wordmark stage is shown; otherwise the [AmberSignIn.Panel] sits under the wordmark, with the value it hands back shown selectable below. */
@Composable
fun LoginScreen(signIn: AmberSignIn, locked: Boolean) {
    // Value handed back by the sign-in panel; null until it reports one.
    var pin by remember { mutableStateOf<String?>(null) }
    if (locked) {
        // Locked: the wordmark stage rests at the top-left instead of the centred sign-in column.
        Box(Modifier.fillMaxSize().background(Seq1.LockBg).padding(horizontal = 32.dp), contentAlignment = Alignment.TopStart) {
            WordmarkStage(Modifier.fillMaxSize(), { LockBadge(); Spacer(Modifier.height(12.dp)) },
                { signIn.Panel(onDone = { pin = it }) })
        }
        // Returning here keeps the centred column from also being composed under the locked stage.
        return
    }
    Column(
        Modifier.fillMaxSize().background(Seq1.LockBg).padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        Seq1Wordmark("Sessions", markDp = 48)
        Spacer(Modifier.height(48.dp))
        // Writes the same remembered state as the locked branch, so a value reported before locked
        // changes is still shown afterwards.
        signIn.Panel(onDone = { pin = it })
        Spacer(Modifier.height(20.dp))
        Text(
            "Your key stays in Amber. The app never sees your nsec.",
            color = Seq1.Display.copy(alpha = 0.35f),
            style = mono(10, tracking = Track.wide), textAlign = TextAlign.Center,
        )
        // Both weight(1f) spacers split the leftover height equally, so the wordmark and panel
        // stay centred. This box keeps its share whether or not a value is shown, so a value
        // arriving never moves the content above it.
        Box(Modifier.weight(1f).fillMaxWidth().padding(top = 20.dp), contentAlignment = Alignment.TopCenter) {
            pin?.let { p ->
                SelectionContainer {
                    // Wrapped in SelectionContainer so the value can be selected and copied.
                    Text(p, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
