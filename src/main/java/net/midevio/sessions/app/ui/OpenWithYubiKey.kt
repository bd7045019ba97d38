/*
 * Shows the screen that opens a request's sealed file with a YubiKey on this phone, or a notice
 * when the device has no YubiKey port. The user types a digit PIN, and submitting runs one
 * coroutine. It fetches the ciphertext and refuses it unless its SHA-256 matches the request's
 * bound digest. It then opens the file with the key, hashes the plaintext, zeroes the plaintext
 * and reports only that hash with the key serial, and the returned request goes to onDone. State
 * is keyed on the request id, so a different request starts blank.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.app.sign.YubiKeyOpener
import net.midevio.sessions.app.sign.YubiKeySigner
import net.midevio.sessions.core.Piv
import net.midevio.sessions.core.SignRequest
import net.midevio.sessions.core.SignStatement

/**
 * Rounded outline shared by the PIN field's border.
 */
val PinShape = RoundedCornerShape(6.dp)

/**
 * Opening a sealed file with this YubiKey, on this phone.
 *
 * The PIN is typed into this screen and wiped once the attempt finishes.
 * Only a hash of what came out is sent.
 */
@Composable
fun OpenWithPiv(
    r: SignRequest,
    port: AndroidYubiKey,
    plugged: Boolean,
    fetch: suspend (String) -> ByteArray,
    report: suspend (String, String, Long, String) -> SignRequest,
    onDone: (SignRequest?) -> Unit,
) {
    // Scope tied to this composition, so an attempt in flight is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Keyed on r.id: the typed PIN survives recomposition but resets when another request is
    // shown.
    var pin by remember(r.id) { mutableStateOf("") }
    // Tries left, as reported after a wrong PIN. Drives the warning below.
    var tries by remember(r.id) { mutableStateOf<Int?>(null) }
    // Non-null while an attempt runs: it hides the input row and becomes the status text, updated
    // per key step.
    var busy by remember(r.id) { mutableStateOf<String?>(null) }
    // Last error message; cleared at the start of each attempt and it turns the button label into
    // TRY AGAIN.
    var failure by remember(r.id) { mutableStateOf<String?>(null) }
    // Only an exact count of one shows the warning; null (no wrong PIN yet) or 2 shows nothing.
    val locked = tries == 1

    fun start() {
        // The PIN is copied into a char array and the field cleared before anything runs; only the
        // array reaches the key, and it is zeroed afterwards.
        val chars = pin.toCharArray()
        pin = ""
        failure = null
        // Setting busy at once removes the input row, so the same PIN cannot be submitted twice
        // while this attempt runs.
        busy = "Reading the YubiKey…"
        scope.launch {
            // Every thrown error, including the check and error messages below, ends up as the
            // failure text instead of escaping.
            val result = runCatching {
                val ciphertext =
                    withContext(Dispatchers.IO) { fetch(r.id) }
                // A request without a bound digest fails here, before any fetch result is trusted;
                // the digest is lowercased before the exact string comparison.
                val bound = r.ciphertext_sha256?.lowercase() ?: error("This request names no file.")
                // Anything but the exact bytes this request was made for is refused
                // before the key is asked for a thing.
                check(SignStatement.sha256Hex(ciphertext) == bound) {
                    "The file sent is not the file this request is bound to. Nothing was opened."
                }
                // The opener reports progress through this callback, and each step replaces the
                // status line.
                val opened = YubiKeyOpener(port).open(ciphertext, chars) { step ->
                    busy = when (step) {
                        YubiKeySigner.Step.Reading -> "Reading the YubiKey…"
                        YubiKeySigner.Step.Linking ->
                            "First time with this key: approve linking it to you in Amber."
                        YubiKeySigner.Step.Touch -> "Touch the YubiKey now."
                        YubiKeySigner.Step.Sending -> "Sending the signature to be checked…"
                    }
                }
                // The finally block wipes the plaintext buffer with zeros even if hashing throws,
                // so only the hex digest outlives this block.
                val sha = try {
                    SignStatement.sha256Hex(opened.plaintext)
                } finally {
                    opened.plaintext.fill(0)
                }
                busy = "Opened. Sending only its hash to be checked…"
                // The request that report returns becomes the success value passed to onDone.
                withContext(Dispatchers.IO) {
                    report(r.id, sha, opened.serial, "android")
                }
            }
            // Runs after runCatching on both outcomes, so the PIN chars are always wiped and the
            // input row comes back.
            chars.fill('\u0000')
            busy = null
            result.onSuccess { onDone(it) }
            result.exceptionOrNull()?.let { err ->
                if (err is Piv.WrongPin) tries = err.triesLeft
                failure = err.message ?: "Could not open the file."
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (locked) {
            Text(
                "LAST TRY. One more wrong PIN locks the YubiKey's PIN. If you are not " +
                    "sure of it, stop and use the paper sheet.",
                style = mono(fontSize = 11.sp, fontWeight = FontWeight.Bold),
                color = Seq1.Amber300,
                modifier = Modifier.testTag("open-last-try"),
            )
        }
        // The row appears only when idle and a key is plugged in.
        if (busy == null && plugged) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp)
                        .border(1.dp, Seq1.Display.copy(alpha = 0.15f), PinShape)
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    BasicTextField(
                        value = pin,
                        onValueChange = { pin = it.filter(Char::isDigit).take(8) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = YubiKeyPinKeyboard,
                        keyboardActions = KeyboardActions(onDone = {
                            if (pin.length >= 6) start()
                        }),
                        textStyle = mono(13.sp).copy(color = Seq1.Display.copy(alpha = 0.9f)),
                        cursorBrush = SolidColor(Seq1.Teal),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("open-pin")
                            .semantics { contentDescription = "YubiKey PIN" },
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // Placeholder is drawn only while nothing is typed, under the
                                // field's own text.
                                if (pin.isEmpty()) {
                                    Text("THE KEY'S PIN", style = mono(13.sp), color = Seq1.Display.copy(alpha = 0.25f))
                                }
                                inner()
                            }
                        },
                    )
                }
                RecoverButton(
                    label = if (failure != null) "TRY AGAIN" else "OPEN WITH YUBIKEY",
                    testTag = "open-submit",
                    enabled = pin.length >= 6,
                    onClick = { start() },
                )
            }
        }
        // Priority is the current step, then the last failure, then a hint that depends on whether
        // the key is plugged in.
        Text(
            text = busy ?: failure ?: if (plugged)
                "PIN here, then touch the key. The file opens on this phone; only a hash of what comes out is sent."
            else
                "Plug the YubiKey into the phone (USB-C), then type its PIN here.",
            style = mono(fontSize = 11.sp),
            color = if (failure != null && busy == null) Seq1.Amber300 else Seq1.Teal,
            modifier = Modifier.testTag("open-status"),
        )
    }
}

/** Opens the request's file with a YubiKey, or says that this device cannot use one. */
@Composable
fun OpenWithYubiKey(
    r: SignRequest,
    port: AndroidYubiKey?,
    plugged: Boolean,
    fetch: suspend (String) -> ByteArray,
    report: suspend (String, String, Long, String) -> SignRequest,
    onDone: (SignRequest?) -> Unit,
) {
    // Without a port the PIN flow is never composed, and plugged is ignored.
    if (port != null) {
        OpenWithPiv(r, port, plugged, fetch, report, onDone)
    } else {
        Text(
            text =
                "This device cannot use a YubiKey. Open this in SEQ1 Sessions on the Mac or the phone with the YubiKey plugged in.",
            style = mono(fontSize = 11.sp),
            color = Seq1.Amber300,
            modifier = Modifier.testTag("open-mac-only"),
        )
    }
}
