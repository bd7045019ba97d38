/*
 * Runs a full-screen flow for co-signing a pending restore image. On entry it fetches the pending
 * request, then the manifest and its ".sig" file, checks them on this device, and renders one of
 * the CosignPhase states. A single MutableState holds the phase. The composable only reads it,
 * while load and sign write it: each first sets a waiting phase, then replaces it with a result or
 * with a Failed carrying the exception's message. Signing can only be started from Ready, and
 * after the signature is submitted a restore-image sync is attempted whose failure is ignored.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreImageSync
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.core.ServerConfig
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.cosignPending
import net.midevio.sessions.core.cosignSubmit
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono

/**
 * Shared by every CosignButton so that the border outline uses the same 10dp corners.
 */
private val CosignShape = RoundedCornerShape(10.dp)

/**
 * Modifier order matters here: border and clickable wrap the padded box, so the outline and the
 * touch area cover the whole button, which is at least 44dp tall. The accessibility click label is
 * the lowercased text, so "TRY AGAIN" is announced as "try again".
 */
@Composable
private fun CosignButton(text: String, testTag: String, onClick: () -> Unit) {
    Box(
        Modifier
            .testTag(testTag)
            .border(1.dp, Seq1.Teal.copy(alpha = 0.7f), CosignShape)
            .clickable(onClick = onClick, role = Role.Button, onClickLabel = text.lowercase())
            .heightIn(min = 44.dp)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Seq1.Teal, maxLines = 1, style = mono(11, FontWeight.Bold, Track.widest))
    }
}

@Composable
fun RestoreCosignScreen(host: AppHost, wide: Boolean, onClose: () -> Unit) {
    // Tied to this composition, so retry and sign coroutines launched from it are cancelled when
    // the screen leaves.
    val scope = rememberCoroutineScope()
    // Starts at Loading so the first frame shows the waiting text before load has run.
    val phase = remember { mutableStateOf<CosignPhase>(CosignPhase.Loading) }
    // Built once per screen instance. The host must be a SessionsApp, or this cast throws. The
    // access token is passed as a lambda instead of a value read here.
    val api = remember {
        SessionsApi(ServerConfig.baseUrl, (host as SessionsApp).http) { host.accessToken() }
    }

    // Keyed on Unit, so this runs once when the screen enters composition and not on
    // recomposition. Later loads come only from TRY AGAIN.
    LaunchedEffect(Unit) { load(host, api, phase) }

    Column(
        Modifier.fillMaxSize().background(Seq1.Stone900).testTag("cosign-screen"),
        Arrangement.Top,
        Alignment.Start,
    ) {
        Row(
            Modifier.statusBarsPadding().fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Padding is applied after size and clickable, so the tap target stays 32dp while the
            // glyph draws in the inner 16dp.
            Icon(
                Ic.Left, contentDescription = "Close co-sign",
                modifier = Modifier.size(32.dp)
                    .clickable(onClick = onClose)
                    .padding(8.dp)
                    .testTag("cosign-close"),
                tint = Seq1.Display.copy(alpha = 0.4f),
            )
            Icon(Ic.Key, contentDescription = null, modifier = Modifier.size(16.dp), tint = Seq1.Teal)
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the title whatever width the two icons leave.
            Text(
                "CO-SIGN RESTORE IMAGE",
                modifier = Modifier.weight(1f),
                color = Seq1.Display.copy(alpha = 0.7f),
                style = mono(12, tracking = Track.widest),
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(Seq1.Display.copy(alpha = 0.10f)))

        // Takes all height below the header. TopCenter centres the column when wide caps it at
        // 640dp.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier
                    .then(if (wide) Modifier.widthIn(max = 640.dp) else Modifier)
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // p is a local copy of the phase, so the Failed and Ready branches can smart-cast
                // it and read its fields.
                when (val p = phase.value) {
                    CosignPhase.Loading -> Text(
                        "Checking what is waiting…",
                        color = Seq1.Display.copy(alpha = 0.6f),
                        style = mono(12),
                    )

                    CosignPhase.Nothing -> Text(
                        "No restore image is waiting for your co-signature.",
                        modifier = Modifier.testTag("cosign-nothing"),
                        color = Seq1.Display.copy(alpha = 0.7f),
                        style = mono(12),
                    )

                    is CosignPhase.Failed -> {
                        Text(
                            p.message,
                            modifier = Modifier.testTag("cosign-failed"),
                            color = Seq1.Amber300,
                            style = mono(12),
                        )
                        // load sets Loading first, so this button disappears as soon as a retry
                        // begins.
                        CosignButton("TRY AGAIN", "cosign-retry") {
                            scope.launch { load(host, api, phase) }
                        }
                    }

                    is CosignPhase.Ready -> {
                        Text(
                            if (p.arm64) "A new restore image for the Mac virtual machine (arm64) passed its Secure Boot test. This device checked its manifest and the box's signature."
                            else "A new restore-stick image passed its Secure Boot test. This device checked its manifest and the box's signature.",
                            color = Seq1.Display.copy(alpha = 0.85f),
                            style = mono(12),
                        )
                        Text(
                            "Version ${p.version}" + (if (p.arm64) " · arm64 (Mac VM)" else ""),
                            color = Seq1.Display.copy(alpha = 0.9f),
                            style = mono(12, FontWeight.Bold),
                        )
                        // Only the first 16 characters of each hash are shown. A 64-character
                        // digest appears as its first 16 followed by "…". A shorter string is
                        // shown whole but still gets the "…".
                        Text(
                            "Manifest ${p.manifestSha.take(16)}…\nImage ${p.imageSha.take(16)}…",
                            color = Seq1.Display.copy(alpha = 0.6f),
                            style = mono(11),
                        )
                        Text(
                            "Until you co-sign, every device keeps the image it already has.",
                            color = Seq1.Display.copy(alpha = 0.5f),
                            style = mono(11),
                        )
                        // Captures the Ready that was on screen when tapped, so sign works on that
                        // request even if the phase changes afterwards.
                        CosignButton("CO-SIGN WITH AMBER", "cosign-sign") {
                            scope.launch { sign(host, p, api, phase) }
                        }
                    }

                    // No button is offered while signing, so a second signature can't be started
                    // from this state.
                    CosignPhase.Signing -> Text(
                        "Waiting for Amber…",
                        modifier = Modifier.testTag("cosign-signing"),
                        color = Seq1.Display.copy(alpha = 0.6f),
                        style = mono(12),
                    )

                    is CosignPhase.Done -> Text(
                        "Co-signed. ${p.version} becomes the restore image within a minute and devices fetch it.",
                        modifier = Modifier.testTag("cosign-done"),
                        color = Seq1.Teal,
                        style = mono(12, FontWeight.Bold),
                    )
                }
            }
        }
    }
}

/**
 * Fetch the pending co-sign request, then its manifest and the manifest's signature, and check
 * them on this device.
 */
private suspend fun load(host: AppHost, api: SessionsApi, phase: MutableState<CosignPhase>) {
    // Set before switching dispatchers, so a retry from Failed shows the waiting text at once.
    phase.value = CosignPhase.Loading
    // The whole fetch-and-check runs on IO and yields a single phase. The assignment happens after
    // withContext returns, back on the caller's context.
    phase.value = withContext(Dispatchers.IO) {
        // Any exception (network, a missing field, a failed check) becomes Failed with its
        // message, or with the fallback text if the message is null.
        runCatching {
            // A null pending request means nothing is waiting, which is shown as Nothing rather
            // than as an error.
            val pending = api.cosignPending() ?: return@runCatching CosignPhase.Nothing
            // A missing or JSON-null manifest_url reaches error(), whose IllegalStateException is
            // caught below and its message shown.
            val manifestUrl = pending["manifest_url"]?.jsonPrimitive?.contentOrNull
                ?: error("The co-sign request names no manifest.")
            // Only the last path segment is kept. For example, "a/b/m.json" gives name "m.json",
            // and the signature is fetched as "m.json.sig" from the same base.
            val name = manifestUrl.substringAfterLast('/')
            val base = NoPreview.baseFor(pending)
            // The manifest is fetched before its signature, and either failure stops the load
            // before the check runs. The check's result becomes the new phase.
            NoPreview.check(
                pending,
                get(host, base, name),
                get(host, base, "$name.sig"),
                host.identityPubkey,
            )
        }.getOrElse { CosignPhase.Failed(it.message ?: "Could not load the co-sign request.") }
    }
}

/**
 * Blocking network call, used only inside load's withContext(Dispatchers.IO).
 */
private fun get(host: AppHost, base: String, name: String): ByteArray {
    // no-cache makes caches revalidate, so a newly published manifest or signature is not served
    // stale.
    val req = okhttp3.Request.Builder()
        .url(base + name)
        .header("Cache-Control", "no-cache")
        .build()
    (host as SessionsApp).http.newCall(req).execute().use { resp ->
        check(resp.isSuccessful) { "Could not fetch $name (HTTP ${resp.code})." }
        // use closes the response once the body is read. A non-2xx status throws first, for
        // example "Could not fetch m.json (HTTP 404).", and load shows that message.
        return resp.body!!.bytes()
    }
}

/**
 * Have Amber sign the request, verify the signature against the manifest and the identity key,
 * submit it, then sync the restore image.
 */
private suspend fun sign(
    host: AppHost,
    ready: CosignPhase.Ready,
    api: SessionsApi,
    phase: MutableState<CosignPhase>,
) {
    phase.value = CosignPhase.Signing
    phase.value = runCatching {
        // Not moved to IO. The signing request suspends on the scope's own context until it
        // returns the signed event.
        val signed = host.signEvent(ready.unsigned)
        // Verified before submitting, so an event that fails verification is never sent. The
        // thrown exception becomes Failed.
        RestoreImage.verifyCosign(signed.toByteArray(Charsets.UTF_8), ready.manifest, host.identityPubkey)
        // If submission throws, the sync is skipped and Failed is shown.
        withContext(Dispatchers.IO) { api.cosignSubmit(signed) }
        // A failed sync does not undo the submitted co-signature.
        withContext(Dispatchers.IO) { runCatching { RestoreImageSync.run(host) } }
        // Reached even when the sync failed, because that failure is swallowed by the inner
        // runCatching.
        CosignPhase.Done(ready.version)
    }.getOrElse { CosignPhase.Failed(it.message ?: "Signing failed.") }
}
