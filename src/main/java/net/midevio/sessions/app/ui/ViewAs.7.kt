package net.midevio.sessions.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.StickKey

// Mints a 32-byte random stick key seed, has the identity sign a cert for its public key
// and builds the patch for the file. Returns null when there is no identity, the file
// yields nothing, or any step fails; cancellation is passed on.
suspend fun stickKeyPatch(host: AppHost, file: File, imageSha256: String): StickKey.Patch? {
    val app = host as SessionsApp
    val selfPubkey = app.identityPubkey ?: return null
    return try {
        // The file is read on the IO dispatcher. A null seed returns null before any key is made
        // or any signature is requested.
        val seed = locateStickCfg(file) ?: return null
        val nonce = ByteArray(32).also { StickKey.rng.nextBytes(it) }
        val stickPubkeyHex = StickKey.publicHex(nonce)
        val unsigned = StickKey.unsignedCert(
            pubkey = selfPubkey,
            stickPubHex = stickPubkeyHex,
            imageSha256 = imageSha256,
            createdAt = System.currentTimeMillis() / 1000,
        )
        val signed = app.signEvent(unsigned)
        val stickCert = StickKey.checkSignedCert(signed, unsigned)
        buildStickPatch(file, nonce, stickCert)
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the caller is not turned into a null result by the catch
        // below.
        throw e
    } catch (e: Exception) {
        null
    }
}

/**
 * Each alpha replaces ink's alpha and keeps its colour, so 0.12 gives ink at 12% opacity.
 */
fun toneFor(anthem: Float, lavender: Float, mint: Float, sunlight: Float, ink: Color): CardTone = CardTone(
    border = ink.copy(alpha = anthem),
    borderSelected = ink.copy(alpha = lavender),
    bg = ink.copy(alpha = mint),
    bgSelected = ink.copy(alpha = sunlight),
)

/**
 * Brings the modified text field into view whenever it gains focus, so the keyboard
 * does not open over it.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.tracksTextFocus(): Modifier = composed {
    val requester = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    bringIntoViewRequester(requester).onFocusEvent { state ->
        if (state.isFocused) {
            // bringIntoView suspends, so it runs in the composition's scope, which is cancelled
            // when the field leaves.
            scope.launch { requester.bringIntoView() }
        }
    }
}
