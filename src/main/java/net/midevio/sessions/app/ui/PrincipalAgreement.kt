/*
 * Renders the agreement step as a Compose panel driven by the JSON object `known`. Before signing,
 * it shows the agreement text. When the agreement is offerable, it also shows a consent tick, a
 * name field and a sign button. Signing asks the server for a draft, signs it with the active
 * session's signer, then submits the signed event. After signing, it shows who signed and when,
 * plus buttons to print or copy the user's own copy. Those buttons use the copy held in memory or
 * fetch one, and they report every outcome through the panel's shared problem text.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import net.midevio.kit.core.ApiException
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.printRestoreCard

/**
 * The agreement step: read it in full, consent when it is ready to be signed,
 * and get a copy of your own.
 */

val AShape = RoundedCornerShape(10.dp)

/**
 * Offers two actions on the user's copy of the agreement. `known` is a copy already held in
 * memory, or null to fetch one when the button is tapped. Both actions report their messages
 * through onProblem, including the success message, so the caller decides where the text appears.
 */
@Suppress("LongParameterList")
@Composable
fun CopyButtons(
    host: AppHost,
    scope: CoroutineScope,
    manager: ClipboardManager,
    known: JsonObject?,
    onProblem: (String) -> Unit
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each tap launches in the caller's scope. The panel passes a composition-bound scope, so
        // unfinished work is cancelled when the panel leaves the screen.
        PButton("SAVE OR PRINT MY COPY", "principal-agreement-print") {
            scope.launch { printCard(manager, onProblem, known, host) }
        }
        PButton(
            "COPY TEXT",
            "principal-agreement-copy",
            color = Seq1.Display.copy(alpha = 0.6f)
        ) {
            scope.launch { copyOnly(manager, onProblem, known, host) }
        }
    }
}

/**
 * Calls onSigned only after the server accepts the signed event.
 */
@Composable
fun PrincipalAgreementPanel(
    host: AppHost,
    known: JsonObject,
    onSigned: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val manager = LocalClipboardManager.current

    // These values use `remember`, not `rememberSaveable`. They survive recomposition but are lost
    // if the activity is recreated.
    var name by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var problem by remember { mutableStateOf<String?>(null) }
    // The copy returned after signing, with the signature added to it.
    var copy by remember { mutableStateOf<JsonObject?>(null) }

    // The agreement metadata is optional. The heading below falls back to fixed text when it is
    // missing.
    val agreement = known["agreement"] as? JsonObject
    val offerable = known.s("offerable") == "true"
    val signed = known["signed"] as? JsonObject

    Column(
        Modifier
            .fillMaxWidth()
            .testTag("principal-agreement"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Example: title "Access Terms" and version "3" give "ACCESS TERMS · VERSION 3" after
        // uppercasing. With no agreement object, the heading becomes "SEQ1 ACCESS AGREEMENT ·
        // VERSION ?".
        val heading = (
            agreement?.let { it.s("title") } ?: "SEQ1 Access Agreement"
            ) + " \u00b7 version " +
            (agreement?.let { it.s("version") } ?: "?")
        Text(
            heading.uppercase(),
            color = Seq1.Teal,
            style = mono(10, FontWeight.Bold, Track.widest)
        )

        // The signed view appears when the server already reported a signature or when this panel
        // has just received a copy. Otherwise the unsigned view is shown.
        if (signed != null || copy != null) {
            // Prefers the signature merged into the fresh copy. It falls back to the `signed`
            // record from `known` only when there is no copy, or when the copy's signature is not
            // an object.
            val sig = (copy?.get("signature") as? JsonObject) ?: signed
            Text(
                "Signed by ${sig?.let { it.s("typed_name") }} on " +
                    "${sig?.let { it.s("signed_date") }}.",
                modifier = Modifier.testTag("principal-agreement-signed"),
                color = Seq1.Display.copy(alpha = 0.85f),
                style = mono(12)
            )
            // `copy` is null when the signature came from `known` rather than from signing in this
            // panel. In that case, each button fetches the copy from the server.
            CopyButtons(host, scope, manager, copy, { problem = it })
            problem?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("principal-agreement-problem"),
                    color = Seq1.Amber300,
                    style = mono(12)
                )
            }
        } else {
            Text(
                "Before your access starts, please read this agreement and sign it. " +
                    "It applies to everyone Robin gives access to. " +
                    "${known.s("schedule")} is the part written for your role.",
                color = Seq1.Display.copy(alpha = 0.85f),
                style = mono(12)
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .border(1.dp, Seq1.Display.copy(alpha = 0.15f), AShape)
                    .padding(12.dp)
                    .testTag("principal-agreement-text")
            ) {
                Text(
                    known.s("text"),
                    color = Seq1.Display.copy(alpha = 0.80f),
                    style = mono(11)
                )
            }

            // When the agreement is not offerable, only the reason is shown and no signing
            // controls are composed. A blank reason falls back to a default sentence.
            if (!offerable) {
                Text(
                    known.s("why_not_offerable").ifBlank { "This agreement is not ready to sign yet." },
                    modifier = Modifier.testTag("principal-agreement-in-review"),
                    color = Seq1.Amber300,
                    style = mono(12)
                )
            } else {
                // The whole row is the tap target, at least 44dp tall. A tap toggles the tick and
                // clears any earlier problem message.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clickable(onClickLabel = "agree", role = Role.Checkbox) {
                            agreed = !agreed
                            problem = null
                        }
                        .semantics { contentDescription = known.s("consent") }
                        .testTag("principal-agreement-consent"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(20.dp)
                            .border(
                                1.dp,
                                if (agreed) Seq1.Teal else Seq1.Display.copy(alpha = 0.4f),
                                RoundedCornerShape(4.dp)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        if (agreed) {
                            Text("\u2713", color = Seq1.Teal, style = mono(12, FontWeight.Bold))
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Text(
                        known.s("consent"),
                        modifier = Modifier.weight(1f),
                        color = Seq1.Display.copy(alpha = 0.85f),
                        style = mono(12)
                    )
                }

                // Editing the name also clears the problem message, so a stale error does not stay
                // next to fresh input.
                PField(
                    name,
                    {
                        name = it
                        problem = null
                    },
                    "Type your full name",
                    "principal-agreement-name"
                )

                // Example: "  A " trims to "A", which has length 1, so the button is disabled.
                // "Al" passes if the box is ticked and nothing is in flight.
                val signable = !busy && agreed && name.trim().length >= 2
                PButton(
                    if (busy) "SIGNING\u2026" else "SIGN WITH YOUR KEY",
                    testTag = "principal-agreement-sign",
                    enabled = signable
                ) {
                    // `busy` is set before the launch so the button disables on this same frame,
                    // which blocks a second submission.
                    busy = true
                    problem = null
                    scope.launch {
                        // The steps run in a fixed order: draft, local signature, submit. Any
                        // exception from any step lands in onFailure.
                        val result = runCatching {
                            // With no active session, this throws an IllegalStateException. It is
                            // not an ApiException, so the user sees its message "Signed out".
                            val active = PrincipalSession.state.value ?: error("Signed out")
                            val api = PrincipalSession.api(host)
                            // The network calls move to the IO dispatcher. The signing step
                            // between them runs on the launching dispatcher.
                            val draft = withContext(Dispatchers.IO) {
                                api.agreementDraft(name.trim(), agreed)
                            }
                            val signedEvent = active.signer.signEvent(draft)
                            withContext(Dispatchers.IO) { api.agreementSign(signedEvent) }
                        }
                        result.fold(
                            onSuccess = { got ->
                                copy = (got["copy"] as? JsonObject)?.let {
                                    // If the response carries a copy but no signature, an empty
                                    // object is merged in. The copy is still kept and the signed
                                    // view still shows. If the response has no `copy`, `copy`
                                    // becomes null.
                                    val sig = got["signature"] ?: JsonObject(emptyMap())
                                    JsonObject(it + ("signature" to sig))
                                }
                                onSigned()
                            },
                            onFailure = { e ->
                                problem = when {
                                    // The conditions are checked top to bottom, and the first
                                    // match wins. Message substrings are tested before the 401/403
                                    // status check.
                                    e is ApiException && e.message?.contains("agreement_in_review") == true ->
                                        "This agreement is still being reviewed. Robin will let you know when it is ready to sign."
                                    e is ApiException && e.message?.contains("typed_name") == true ->
                                        "Type your full name as you would sign it."
                                    e is ApiException && e.message?.contains("consent_required") == true ->
                                        "Tick the box to say you agree."
                                    e is ApiException && e.message?.contains("not the current version") == true ->
                                        "The agreement has just changed. Read the new version and sign again."
                                    // This branch is reached only for an ApiException whose
                                    // message matched none of the substrings above.
                                    e is ApiException && (e as ApiException).status.let { it == 401 || it == 403 } ->
                                        "Your access has been withdrawn."
                                    else -> e.message ?: "Signing failed. Try again."
                                }
                            }
                        )
                        // Runs after either outcome, so the button re-enables whether signing
                        // succeeded or failed.
                        busy = false
                    }
                }

                // Shows the outcome of signing, or of a failed validation, directly under the
                // button.
                problem?.let {
                    Text(
                        it,
                        modifier = Modifier.testTag("principal-agreement-problem"),
                        color = Seq1.Amber300,
                        style = mono(12)
                    )
                }

                // Tells the user which elements together make up their signature and that a copy
                // follows signing.
                Text(
                    "Your typed name, today's date, the tick and your key's signature over this exact text " +
                        "together are your signature (Electronic Communications Act 2000). " +
                        "You get your own copy straight after signing.",
                    color = Seq1.Display.copy(alpha = 0.45f),
                    style = mono(10)
                )
            }
        }
    }
}

/**
 * Returns `known` unchanged when it is non-null, without any network call. Otherwise, it fetches
 * the copy on IO. Any failure, or a response without an object `copy`, yields null.
 */
private suspend fun fetchCopy(known: JsonObject?, host: AppHost): JsonObject? =
    known ?: runCatching {
        withContext(Dispatchers.IO) {
            PrincipalSession.api(host).agreementCopy()["copy"] as? JsonObject
        }
    }.getOrNull()

/**
 * Fetches the copy first and reports when none is available. It then hands the copy's html to
 * printing when an activity is available. Without an activity, it falls back to putting the
 * markdown on the clipboard.
 */
private suspend fun printCard(
    clipboard: ClipboardManager,
    onProblem: (String) -> Unit,
    known: JsonObject?,
    host: AppHost
) {
    val copy = fetchCopy(known, host)
    if (copy == null) {
        onProblem("Your copy could not be fetched. Try again.")
        return
    }
    val html = copy.s("html")
    // The activity can be absent, for example when the app is not in the foreground. The fallback
    // below handles that case.
    val activity = (host as SessionsApp).activity?.get()
    val reason = if (activity != null) {
        // Printing is posted to the activity's UI thread. `reason` stays null, so no message is
        // sent after a print request.
        activity.runOnUiThread { printRestoreCard(activity, html) }
        null
    } else {
        "Open Sessions, then tap Print card again."
    }
    // `reason` is non-null only when there was no activity to print from.
    if (reason != null) {
        // Printing is not possible: fall back to the clipboard.
        clipboard.setText(AnnotatedString(copy.s("markdown")))
        onProblem("$reason Your copy is on the clipboard instead: paste it somewhere safe.")
    }
}

/**
 * Uses the same fetch-or-reuse step as printing, then places the markdown form on the clipboard.
 * The confirmation message travels through onProblem like an error would.
 */
private suspend fun copyOnly(
    clipboard: ClipboardManager,
    onProblem: (String) -> Unit,
    known: JsonObject?,
    host: AppHost
) {
    val copy = fetchCopy(known, host)
    if (copy == null) {
        onProblem("Your copy could not be fetched. Try again.")
        return
    }
    clipboard.setText(AnnotatedString(copy.s("markdown")))
    onProblem("Copied. Paste it somewhere safe.")
}
