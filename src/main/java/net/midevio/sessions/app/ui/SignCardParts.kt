package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.SignRequest

// The pieces the signing card (SigningCardKt.kt) calls beside its own: the statement as shown,
// the line of a closed request, and what it asks of the app and of the YubiKey.

/** The words of the request exactly as they are signed (or, for DECRYPT, what opens and why). */
@Composable
fun StatementBody(r: SignRequest) {
    Text(
        r.statement,
        color = Seq1.display(0.88f),
        style = mono(12).copy(lineHeight = 17.sp),
        modifier = Modifier
            .fillMaxWidth()
            .background(Seq1.display(0.04f), StatementShape)
            .border(1.dp, Seq1.display(0.12f), StatementShape)
            .padding(10.dp)
            .testTag("sign-statement"),
    )
}

/** The card's last line for a request that can no longer be acted on; [serial] names the YubiKey used. */
fun NoPreview.closedLine(r: SignRequest, serial: Long?): String {
    val key = if (serial != null) "the YubiKey $serial" else "the YubiKey"
    return when (r.status) {
        "signed" -> when (r.signer) {
            "amber" -> "Signed with Amber. The signature was checked."
            null -> "Signed. The signature was checked."
            else -> "Signed with $key. The signature was checked."
        }
        "opened" -> "Opened with $key. Only a hash of what came out was sent."
        "expired" -> "This request expired unsigned."
        else -> "This request is ${r.status}. Nothing to sign."
    }
}

/** The session token the card's calls send. */
suspend fun AppHost.authToken(): String = accessToken()

/** The pubkey Amber signs with: the identity this app is signed in with. */
fun SessionsApp.amberPubkey(): String? = identityPubkey

/** Amber as a signer of this app's identity. */
fun SessionsApp.amberSigner(): NostrSigner = object : NostrSigner {
    override val pubkey: String = identityPubkey ?: error("Sign in to Sessions first.")
    override suspend fun signEvent(event: String): String = this@amberSigner.signEvent(event)
}

/** Stops listening for a YubiKey once the card that wanted one is gone. */
fun AndroidYubiKey.release() = watch(false)
