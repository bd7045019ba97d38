/*
 * Renders signing-request cards in Compose: InlineSignCards pulls request ids out of a message
 * body and stacks one SigningCard per id, while SignScreen puts a single card in a full-screen
 * scrolling page under a close header. Each card loads its request on the IO dispatcher and keeps
 * one SignPhase value (Loading, Ready, Working, Closed or Failed). It draws the header, statement
 * and footer from whatever request that phase carries. From Ready it offers Amber signing, YubiKey
 * signing with a PIN, or opening a decrypt request with the YubiKey, and every path moves through
 * Working into either show or Failed. The host is cast to SessionsApp for its HTTP client, Amber
 * and YubiKey access, so any other AppHost throws on first composition.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AndroidYubiKey
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.sign.YubiKeySigner
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.SignRequest
import net.midevio.sessions.core.SignStatement
import net.midevio.sessions.core.ciphertext
import net.midevio.sessions.core.lenders
import net.midevio.sessions.core.linkKey
import net.midevio.sessions.core.reportOpened
import net.midevio.sessions.core.signRequest
import net.midevio.sessions.core.submitSignature
import okhttp3.Request

/**
 * Corner shape shared by the card's translucent fill and its border, so both follow the same
 * outline.
 */
val SignShape = RoundedCornerShape(10.dp)
/**
 * Smaller radius, used here for the border of the PIN input box.
 */
val StatementShape = RoundedCornerShape(6.dp)

/** Inline chat integration: embed a SigningCard for every signing-request link in the body. */
@Composable
fun InlineSignCards(text: String, modifier: Modifier = Modifier) {
    // Keyed on the body text, so ids are parsed again only when the message changes, not on every
    // recomposition.
    val ids = remember(text) { SignStatement.ids(text) }
    // With no ids, nothing is emitted at all, including the 8dp top padding.
    if (ids.isEmpty()) return
    Column(
        modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // key(id) ties each card's remembered phase and PIN to its request id, so a reordered list
        // does not move one request's state onto another card.
        ids.forEach { id -> key(id) { SigningCard(id) } }
    }
}

/** The share-extension handoff: sign this one request, nothing else. */
@Composable
fun SignScreen(id: String, wide: Boolean, onClose: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Seq1.Stone900).testTag("sign-screen")) {
        RecoverHeader(
            "SIGN",
            "Close signing",
            "sign-close",
            onClose
        )
        // weight(1f) gives the box all height below the header, and the scroll lets a long
        // statement scroll inside it.
        Box(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopCenter
        ) {
            // A blank id shows only the header: no card is composed and nothing is loaded.
            if (id.isNotBlank()) {
                // On narrow layouts the card stretches to full width; on wide ones it keeps its
                // own width, which the card itself caps at 640dp.
                SigningCard(
                    id,
                    Modifier.padding(16.dp).let { if (!wide) it.fillMaxWidth() else it }
                )
            }
        }
    }
}

/**
 * The signing card: shows the mandate clearly so you know what you are approving,
 * then signs with Amber (and with a YubiKey when the request accepts it).
 */
@Composable
fun SigningCard(
    id: String,
    modifier: Modifier = Modifier,
    host: AppHost = Platform.current ?: error("Platform.install() not called")
) {
    // Coroutines launched for loading and signing belong to this composition and are cancelled
    // when the card leaves it.
    val scope = rememberCoroutineScope()
    // Built again only if the host changes; the auth token is passed as a lambda rather than read
    // once here.
    val api = remember(host) {
        SessionsApi(ServerConfig.baseUrl, (host as SessionsApp).http, { host.authToken() })
    }
    // Keyed on id, so a new id starts again at Loading instead of showing the previous request.
    var phase by remember(id) { mutableStateOf<SignPhase>(SignPhase.Loading) }
    // This device's YubiKey, and the PIN field shown only while such a key is present.
    var pin by remember(id) { mutableStateOf("") }
    val app = host as SessionsApp
    val yubiKey = app.yubiKey
    // Without a YubiKey object, a remembered MutableStateFlow(false) is collected, so keyPresent
    // stays false and the flow is not rebuilt on each recomposition.
    val keyPresent by (yubiKey?.present ?: remember { MutableStateFlow(false) }).collectAsState()
    // Starts watching the key when it enters composition and releases it on dispose or when the
    // yubiKey instance changes.
    DisposableEffect(yubiKey) { yubiKey?.watch(true); onDispose { yubiKey?.release() } }

    // Only status "pending" is actionable. Any other status closes the card, and signed is true
    // for "signed" or "opened". For example, a request returned as "signed" gives Closed with a
    // teal border and line, while any other non-pending status gives a grey closed line. The at
    // value goes only into the closed line's text.
    fun show(r: SignRequest, at: Long?) {
        phase = if (r.status == "pending") SignPhase.Ready(r)
        else SignPhase.Closed(r, NoPreview.closedLine(r, at), r.status == "signed" || r.status == "opened")
    }

    // A load failure stores Failed with a null request, so the title, statement and footer
    // disappear and only the message and retry link remain.
    suspend fun load() {
        runCatching { withContext(Dispatchers.IO) { api.signRequest(id) } }
            .onSuccess { show(it, null) }
            .onFailure { phase = SignPhase.Failed(null, it.message ?: "Could not load this signing request.") }
    }
    // Non-suspending wrapper, so a plain onClick such as TRY AGAIN can restart the load.
    fun loadAsync() { scope.launch { load() } }

    fun yubikey(key: AndroidYubiKey, r: SignRequest) {
        // The PIN is copied out and the field cleared before signing starts, so the Compose state
        // no longer holds it and a retry needs it typed again.
        val pinChars = pin.toCharArray()
        pin = ""
        // Maps each signer progress step to the status line shown under the card.
        fun stepLine(step: YubiKeySigner.Step): String = when (step) {
            YubiKeySigner.Step.Reading -> "Reading the YubiKey…"
            YubiKeySigner.Step.Linking -> "First time with this key: approve linking it to you in Amber."
            YubiKeySigner.Step.Touch -> "Touch the YubiKey now."
            YubiKeySigner.Step.Sending -> "Sending the signature to be checked…"
        }
        // Working is set synchronously, before the coroutine runs, so the PIN row is replaced at
        // once and cannot be submitted twice.
        phase = SignPhase.Working(r, stepLine(YubiKeySigner.Step.Reading))
        // The signer receives its server and Amber access only as lambdas: lender lookup, Amber
        // pubkey, key linking, signature submission and the Amber signer, each invoked by the
        // signer itself.
        val signer = YubiKeySigner(
            key,
            { api.lenders() },
            { app.amberPubkey() },
            { link -> api.linkKey(link) },
            { signed -> api.submitSignature(signed) },
            { app.amberSigner() },
        )
        scope.launch {
            // Each reported step replaces the Working line. On success the returned request goes
            // through show, with the key serial passed as its at value.
            runCatching { signer.sign(r, pinChars) { step -> phase = SignPhase.Working(r, stepLine(step)) } }
                .onSuccess { show(it.request, it.serial) }
                .onFailure { phase = SignPhase.Failed(r, it.message ?: "Signing failed.") }
        }
    }

    // Runs the first load when the card appears and runs it again, cancelling the old one,
    // whenever id changes.
    LaunchedEffect(id) { load() }

    // Every phase except Loading can carry a request, but Failed from a load carries null, so req
    // is null in both those cases.
    val req = when (val p = phase) {
        is SignPhase.Ready -> p.r
        is SignPhase.Working -> p.r
        is SignPhase.Closed -> p.r
        is SignPhase.Failed -> p.r
        SignPhase.Loading -> null
    }

    Column(
        modifier
            .widthIn(max = 640.dp)
            .fillMaxWidth()
            .background(Seq1.Display.copy(alpha = 0.03f), SignShape)
            .border(1.dp, (if ((phase as? SignPhase.Closed)?.signed == true) Seq1.Teal else Seq1.Amber400).copy(alpha = 0.45f), SignShape)
            .padding(14.dp)
            .testTag("sign-card"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Header strip: what the whole card is about and who raised it, before the title.
        Row(verticalAlignment = Alignment.CenterVertically) {
            val decrypt = req?.isDecrypt() == true
            val closed = phase as? SignPhase.Closed
            // Decrypt requests read as YubiKey actions and others as signatures; signed is true
            // only in a signed Closed phase, so a decrypt still being loaded or worked on shows
            // YUBIKEY WANTED.
            val headerLabel = when {
                decrypt && closed?.signed == true -> "OPENED WITH YUBIKEY"
                decrypt -> "YUBIKEY WANTED"
                closed?.signed == true -> "SIGNED"
                else -> "SIGNATURE WANTED"
            }
            Text(
                headerLabel, color =
                    if (closed?.signed == true) Seq1.Teal else Seq1.Amber300,
                style = mono(10, FontWeight.Bold, Track.widest), modifier = Modifier.weight(1f)
            )
            // The raiser name appears only when it is non-blank.
            req?.raised_by?.takeIf { it.isNotBlank() }?.let { by ->
                Text(by, color = Seq1.Display.copy(alpha = 0.35f), maxLines = 1, style = mono(9, track = Track.widest))
            }
        }
        req?.let { r ->
            Text(
                r.title, color = Seq1.Display.copy(alpha = 0.92f),
                style = mono(13, FontWeight.Bold).copy(lineHeight = 18.sp),
                modifier = Modifier.testTag("sign-title")
            )
            Text(
                if (r.isDecrypt()) "WHAT THE YUBIKEY WILL OPEN, AND WHY" else "YOU ARE SIGNING EXACTLY THIS",
                color = Seq1.Display.copy(alpha = 0.4f), style = mono(9, track = Track.widest)
            )
            // The statement is what is actually signed: selectable, so it is copyable
            // rather than rephrased.
            SelectionContainer { StatementBody(r) }
            // Footer line: the statement digest is the tamper evidence; DECRYPT also names the blob.
            Text(
                if (r.isDecrypt()) {
                    // The task suffix is added only for a non-blank task_id, cut to 8 characters.
                    // A missing ciphertext hash shows as an empty prefix before the ellipsis.
                    val task = if (r.task_id.isNotBlank()) " · task healer:${r.task_id.take(8)}" else ""
                    "file sha256 ${r.ciphertext_sha256.orEmpty().take(12)}…$task · request ${r.id.take(8)}"
                } else {
                    "sha256 ${r.statement_sha256.take(12)}… · request ${r.id.take(8)}"
                },
                color = Seq1.Display.copy(alpha = 0.3f), style = mono(9), modifier = Modifier.testTag("sign-footer")
            )
        }

        when (val p = phase) {
            is SignPhase.Loading -> Text("Loading…", color = Seq1.Display.copy(alpha = 0.5f), style = mono(11))
            is SignPhase.Working -> Text(p.line, color = Seq1.Amber300, style = mono(11, FontWeight.Bold), modifier = Modifier.testTag("sign-working"))
            is SignPhase.Closed -> Text(p.line, color = if (p.signed) Seq1.Teal else Seq1.display(0.5f), style = mono(11, FontWeight.Bold), modifier = Modifier.testTag("sign-closed"))
            is SignPhase.Failed -> {
                Text(p.message, color = Seq1.Amber300, style = mono(11), modifier = Modifier.testTag("sign-failed"))
                // Retry restarts from scratch through load, dropping the request held in the
                // Failed phase.
                RecoverLink("TRY AGAIN", "sign-retry", onClick = { loadAsync() })
            }
            is SignPhase.Ready -> {
                val r = p.r
                // Decrypt requests skip both Amber and the PIN row here; OpenWithYubiKey handles
                // them, and a null result leaves the card in Ready.
                if (r.isDecrypt()) {
                    // A DECRYPT request opens the blob with the YubiKey:
                    // there is no Amber signature to give.
                    OpenWithYubiKey(
                        r, yubiKey, keyPresent,
                        { requestId -> api.ciphertext(requestId) },
                        { requestId, keyHex, sha256, at -> api.reportOpened(requestId, keyHex, sha256, at) },
                        { done -> done?.let { show(it, null) } },
                    )
                } else {
                    // The Amber button appears only when the request accepts Amber; the Working
                    // phase set on click hides it until signing ends.
                    if (r.acceptsAmber) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RecoverButton(
                                "SIGN WITH AMBER", "sign-amber",
                                onClick = {
                                    phase = SignPhase.Working(r, "Waiting for Amber…")
                                    scope.launch {
                                        // Success routes the updated request through show, so a
                                        // non-pending status closes the card.
                                        runCatching { app.signWithAmber(api, r) }
                                            .onSuccess { show(it, null) }
                                            .onFailure { phase = SignPhase.Failed(r, it.message ?: "Signing failed.") }
                                    }
                                },
                            )
                        }
                    }
                    // The PIN field appears only while a key is plugged in; otherwise the
                    // hint names the way through.
                    val keyHint = if (r.isDecrypt() || r.signers.contains("yubikey")) {
                        // With a YubiKey object, the hint asks for the key, worded by whether
                        // Amber is an alternative. Without one, only a YubiKey-only request gets a
                        // hint, pointing to another device. Amber-capable requests without a key
                        // get no hint.
                        when {
                            yubiKey != null -> if (r.acceptsAmber) "Plug in your YubiKey to sign with it instead."
                            else "This one needs your YubiKey: plug it in (USB-C on the phone). Amber will not do."
                            !r.acceptsAmber ->
                                "This one needs your YubiKey, and this device cannot use one: open it in Keyhaven on the Mac or the phone."
                            else -> null
                        }
                    } else null
                    // The PIN row needs all three: a YubiKey object, the key actually present, and
                    // a request that wants a YubiKey. Otherwise the hint, if any, shows instead.
                    if (yubiKey != null && keyPresent && (r.isDecrypt() || r.signers.contains("yubikey"))) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The box takes the row width left over by the button, with a 40dp
                            // minimum height.
                            Box(
                                Modifier.weight(1f).heightIn(min = 40.dp).border(1.dp, Seq1.display(0.15f), StatementShape).padding(horizontal = 10.dp),
                                contentAlignment = Alignment.CenterStart
                            ) {
                                // The keyboard Done action uses the same six-character minimum as
                                // the button, so neither starts signing with a shorter PIN.
                                BasicTextField(
                                    value = pin, onValueChange = { pin = it },
                                    textStyle = mono(13).copy(color = Seq1.display(0.9f)),
                                    cursorBrush = SolidColor(Seq1.Teal),
                                    keyboardOptions = YubiKeyPinKeyboard,
                                    keyboardActions = KeyboardActions(onDone = { if (pin.length >= 6) yubikey(yubiKey, r) }),
                                    visualTransformation = PasswordVisualTransformation(),
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth().testTag("sign-pin"),
                                    decorationBox = { innerTextField ->
                                        if (pin.isEmpty()) Text("PIN", color = Seq1.display(0.3f), style = mono(13))
                                        innerTextField()
                                    },
                                )
                            }
                            // Stays disabled until the PIN has at least six characters.
                            RecoverButton(
                                "SIGN WITH YUBIKEY", "sign-yubikey",
                                enabled = pin.length >= 6,
                                onClick = { yubikey(yubiKey, r) },
                            )
                        }
                    } else {
                        // The hint is grey when Amber can still sign the request and amber when
                        // the YubiKey is the only way.
                        keyHint?.let { hint ->
                            Text(hint, color = if (r.acceptsAmber) Seq1.display(0.4f) else Seq1.Amber300,
                                style = mono(10), modifier = Modifier.testTag("sign-yubikey-hint"))
                        }
                    }
                }
            }
        }
    }
}
