package net.midevio.kit.android

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.net.UnknownHostException
import net.midevio.kit.core.AuthError
import net.midevio.sessions.core.ServerConfig
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.VintageButton
import net.midevio.kit.ui.mono

/**
 * Panel only drives signIn and reports its outcome; onDone receives null to clear a previous
 * message.
 */
class AmberSignIn(val signIn: suspend () -> Unit) {

    @Composable
    fun Panel(onDone: (String?) -> Unit) {
        val ctx = LocalContext.current
        val scope = rememberCoroutineScope()
        // Stays true for the whole signIn call, keeping the button disabled so a second tap cannot
        // start another sign-in.
        var busy by remember { mutableStateOf(false) }

        // The whole point here is "do they have Amber installed."
        // A Nostr signer announces itself to the `nostrsigner:` URI
        // scheme; if nothing answers it, there is no Amber.
        val hasAmber = remember {
            // remember has no keys, so this check runs once; installing Amber while the panel is
            // shown is not seen until it leaves and re-enters composition.
            Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:"))
                .resolveActivity(ctx.packageManager) != null
        }

        if (!hasAmber) {
            Text(
                "Amber isn't installed. Install it, add your key, then come back.",
                color = Seq1.Red400,
                textAlign = TextAlign.Center,
                style = mono(11),
            )
        } else {
            VintageButton(
                label = if (busy) "Waiting for Amber…" else "Sign in with Amber",
                modifier = Modifier.width(264.dp),
                enabled = !busy,
                onClick = {
                    busy = true
                    onDone(null)
                    scope.launch {
                        // runCatching turns any throw from signIn into a value; cancellation is
                        // passed on, and otherwise busy is always reset below.
                        val error = runCatching { signIn() }.exceptionOrNull()
                        if (error is CancellationException) throw error
                        // Reports null on success, which clears any earlier error.
                        onDone(
                            when (error) {
                                null -> null
                                is AuthError.UnauthorisedPubkey ->
                                    "This key isn't authorised yet:\n${error.pubkey}"
                                is UnknownHostException ->
                                    "Can't reach ${Uri.parse(ServerConfig.baseUrl).host}. Check the connection and try again."
                                else -> error.message ?: error.toString()
                            },
                        )
                        busy = false
                    }
                },
            )
        }
    }
}
