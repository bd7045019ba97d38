/*
 * Runs the principal's sign-in and holds the small Compose pieces its key screens share.
 * signInWith waits for a signer, then installs the session on the IO dispatcher through
 * registerPrincipal. It writes the outcome into MutableState holders owned by the caller: a
 * problem text, a key that is not yet added, the typed text and a busy flag.
 * PrincipalSignInWithJob wraps that call as a suspend function of a CoroutineScope and casts its
 * loosely typed holders. Para, PField, PButton and SignOutButton draw text, fields and buttons in
 * the mono style, using Seq1 colours and RecoverButtonShape.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.kit.core.AuthError
import net.midevio.kit.core.NostrSigner
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost

internal suspend fun signInWith(
    signer: suspend () -> Pair<NostrSigner, String>,
    app: AppHost,
    problem: MutableState<String?>,
    notAdded: MutableState<String?>,
    typed: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // pk is declared outside the try so the catch can report which key was refused. It stays null
    // if signer() itself threw, and notAdded then receives null.
    var pk: String? = null
    try {
        val (s, nip05) = signer()
        pk = s.pubkey
        // Only the registration moves to the IO dispatcher. The signer is awaited on the caller's
        // own context.
        withContext(Dispatchers.IO) { registerPrincipal(app, s, nip05) }
    } catch (e: Throwable) {
        // A failure in either step, of any Throwable type, is turned into display text by
        // PrincipalSession.explain.
        problem.value = PrincipalSession.explain(e)
        // Only a rejection whose reason is "not_a_principal" records the key. With any other
        // error, notAdded keeps its previous value.
        if (e is AuthError.Rejected && e.reason == "not_a_principal") notAdded.value = pk
    }
    // This runs after success and failure alike. The typed key text is always cleared and the busy
    // flag always dropped once the attempt ends.
    typed.value = ""
    busy.value = false
}

/** Installs the principal's session for [signer]; [source] tells how the key came ("words", "nsec", ...). */
internal suspend fun registerPrincipal(app: AppHost, signer: NostrSigner, source: String) =
    PrincipalSession.signIn(app, signer, source)

/**
 * The sign-in job the key screens launch: reads the key with [request], then signs in through
 * [signInWith]; [error] takes the problem, [message] a key that is not added yet, [code] the typed
 * text (cleared) and [busy] the running flag.
 */
internal class PrincipalSignInWithJob(
    private val request: suspend () -> Pair<NostrSigner, String>,
    private val host: AppHost,
    private val error: MutableState<Any?>,
    private val message: MutableState<Any?>,
    private val code: MutableState<Any?>,
    private val busy: MutableState<Any?>,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    // These casts are unchecked. Because of generic erasure, any MutableState passes, so callers
    // must supply holders that really contain String?, String and Boolean values. The scope
    // argument is ignored.
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        signInWith(request, host, error as MutableState<String?>, message as MutableState<String?>,
            code as MutableState<String>, busy as MutableState<Boolean>)
    }
}

/** A line of explanation in the principal's screens, dimmed by [alpha]. */
@Composable
fun Para(text: String, alpha: Float = 0.8f) {
    // With the default alpha of 0.8, Seq1.Display is drawn slightly dimmed.
    Text(text, color = Seq1.Display.copy(alpha = alpha), style = mono(12))
}

/** A labelled one-line text field; [password] hides what is typed. */
@Composable
fun PField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    testTag: String,
    enabled: Boolean = true,
    password: Boolean = false,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(label, color = Seq1.Display.copy(alpha = 0.5f), style = mono(10))
        // A disabled field draws its text at alpha 0.4 instead of 0.9. The password mask changes
        // only what is shown, so onValueChange still receives the real text. The padding before
        // the border leaves a 4 dp gap under the label, and the padding after it spaces the text
        // inside the border.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            textStyle = mono(13).copy(color = Seq1.Display.copy(alpha = if (enabled) 0.9f else 0.4f)),
            cursorBrush = SolidColor(Seq1.Teal),
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .border(1.dp, Seq1.Display.copy(alpha = 0.2f), RecoverButtonShape)
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .testTag(testTag),
        )
    }
}

/** The principal's button: a bordered label in [color]; inert and dim when not [enabled]. */
@Composable
fun PButton(
    label: String,
    testTag: String,
    enabled: Boolean = true,
    color: Color = Seq1.Teal,
    onClick: () -> Unit,
) {
    // When the button is disabled, the grey tint replaces the colour, so the fill (0.08 of the
    // tint), the border (0.6) and the label all dim together.
    val tint = if (enabled) color else Seq1.Display.copy(alpha = 0.3f)
    // clickable with enabled false stops presses. The semantics block also marks the button
    // disabled for accessibility services. The button is at least 40 by 92 dp.
    Box(
        Modifier
            .heightIn(min = 40.dp)
            .widthIn(min = 92.dp)
            .background(tint.copy(alpha = 0.08f), RecoverButtonShape)
            .border(1.dp, tint.copy(alpha = 0.6f), RecoverButtonShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { if (!enabled) disabled() }
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag(testTag),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = tint, style = mono(11, FontWeight.Bold))
    }
}

/** [PButton] with its colour named as the accent. */
@Composable
fun PButton(
    label: String,
    accent: Color,
    testTag: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) = PButton(label, testTag, enabled, accent, onClick)

/** Signs the principal out of this device. */
@Composable
fun SignOutButton(onClick: () -> Unit) {
    // Uses a dimmed Display colour instead of the default teal.
    PButton("SIGN OUT", "principal-sign-out", color = Seq1.Display.copy(alpha = 0.6f), onClick = onClick)
}
