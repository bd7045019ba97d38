/*
 * Runs the principal's first run as a small step machine: PrincipalStartScreen keeps the current
 * FirstRunStep and the word list in remembered state, and each branch of its `when` draws one page
 * and moves the step forward or back. The word list comes from 16 secure random bytes and is kept
 * while the user moves between the words, check and share steps. The share step derives a
 * DeviceKey from those words. The sign-in path keeps its typed text, busy flag, problem and
 * not-added key as untyped states that are cast where they are read. The two home-screen job
 * classes wrap principalHomeScreenLoad so that a failed load becomes a note.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.security.SecureRandom
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.hexToBytes
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.core.PrincipalKey

// The principal's first run: make a key from 12 words (write them down, check them back, share
// the public key, sign in), or sign in with a key they already have.

/**
 * The first run from [start]: Choose offers making a key or using one; [action] leaves the first
 * run (back to the owner's sign-in).
 */
@Composable
fun PrincipalStartScreen(host: AppHost, action: () -> Unit, start: FirstRunStep = FirstRunStep.Choose) {
    // `start` is read only on the first composition, because remember has no key; a later change
    // of `start` does not move the step.
    val step = remember { mutableStateOf(start) }
    // New words are made once per visit to the make path; the same words are checked and shared.
    val words = remember { mutableStateOf(if (start == FirstRunStep.Words) newWords() else emptyList()) }
    // This scope, with busy, good and goodColour, is passed to the share step's code.
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val good = remember { mutableStateOf("") }
    // goodColour stays Color.Unspecified until the share step sets it; while it does, the status
    // falls back to the dimmed display colour.
    val goodColour = remember { mutableStateOf(Color.Unspecified) }
    // New words are drawn before the step changes, so each trip from Choose gives a new key. Going
    // back from Check only resets the step, so the same words are kept.
    val make = {
        words.value = newWords()
        step.value = FirstRunStep.Words
    }
    // Forward path: Choose to Words (by make) to Check to Share; Choose can also go to Existing.
    // Each back action moves exactly one step toward Choose.
    when (step.value) {
        FirstRunStep.Choose -> FirstRunPage("YOUR KEY", "Back", "firstrun-back", action) {
            Para("Sessions lets you see the work Robin has shared with you. To get in you need your own key: it proves who you are, without a password.")
            RecoverCard("NEW HERE?", "firstrun-make-card") { PrincipalFirstRunLambda7(make, 1)(this) }
            RecoverCard("ALREADY HAVE A KEY?", "firstrun-use-card") {
                PrincipalFirstRunLambda7({ step.value = FirstRunStep.Existing }, 2)(this)
            }
        }
        // Back from Existing returns to Choose and does not leave the first run.
        FirstRunStep.Existing -> PrincipalSignInScreen(host) { step.value = FirstRunStep.Choose }
        // Back from Words calls action only when the run started at Words, because then no Choose
        // page lies behind it.
        FirstRunStep.Words -> PrincipalFirstRunLambda28(words.value, { step.value = FirstRunStep.Check },
            { if (start == FirstRunStep.Words) action() else step.value = FirstRunStep.Choose }, 0, 1)()
        FirstRunStep.Check -> PrincipalFirstRunLambda28(words.value, { step.value = FirstRunStep.Share },
            { step.value = FirstRunStep.Words }, 0, 0)()
        FirstRunStep.Share -> {
            // The key is keyed on the word list, so it is derived once per set of words rather
            // than on every recomposition.
            val key = remember(words.value) { DeviceKey(PrincipalKey.nip06(words.value)) }
            FirstRunPage("SHARE YOUR KEY", "Back to the words", "firstrun-back", { step.value = FirstRunStep.Check }) {
                PrincipalFirstRunLambda0(host, key, good, goodColour, scope, busy)()
                StatusSlot(good.value, "firstrun-share-status",
                    if (goodColour.value == Color.Unspecified) Seq1.Display.copy(alpha = 0.6f) else goodColour.value)
            }
        }
    }
}

/** 16 random bytes as the 12 BIP-39 words of a new key. */
internal fun newWords(): List<String> =
    PrincipalKey.entropyToWords(ByteArray(16).also { SecureRandom().nextBytes(it) })

/** Sign in with a key the principal already has: typed or pasted, or scanned from the key card. */
@Composable
fun PrincipalSignInScreen(host: AppHost, action: () -> Unit) {
    val scope = rememberCoroutineScope()
    // These four states are MutableState<Any?> and are cast where they are used. `typed` must only
    // ever hold a String, or the casts below throw.
    val typed = remember { mutableStateOf<Any?>("") }
    val busy = remember { mutableStateOf<Any?>(false) }
    val problem = remember { mutableStateOf<Any?>(null) }
    val notAdded = remember { mutableStateOf<Any?>(null) }
    FirstRunPage("USE MY KEY", "Back", "firstrun-back", action) {
        Para("Scan the QR on your key card, or type the 12 recovery words or your nsec.")
        RecoverCard("YOUR KEY", "firstrun-use-key") {
            // Editing clears the problem line, so an old error disappears as soon as the user
            // types.
            PField(typed.value as String, { typed.value = it; problem.value = null },
                "Recovery words or nsec", "firstrun-key", enabled = busy.value != true, password = true)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Busy is compared with true, so both null and false count as idle.
                RecoverButton(if (busy.value == true) "CHECKING\u2026" else "SIGN IN", "firstrun-key-signin",
                    enabled = busy.value != true && (typed.value as String).isNotBlank(),
                    onClick = remember(scope, host) { PrincipalUiKtLambda4(typed, scope, busy, problem, notAdded, host) })
                RecoverButton("SCAN", "firstrun-key-scan", tone = Tone.Plain, enabled = busy.value != true,
                    onClick = remember(scope, host) { PrincipalUiKtLambda4(host, scope, busy, problem, notAdded, typed) })
            }
        }
        // A null problem is shown as an empty string. When notAdded holds a pubkey, the share card
        // appears below, and its COPY replaces this line with the copied message.
        StatusSlot((problem.value as String?).orEmpty(), "firstrun-key-problem", Seq1.Amber300)
        (notAdded.value as String?)?.let { pubkey ->
            ShareKeyCard(host, pubkey) { problem.value = "Copied. Paste it into a message to Morgan, then sign in again once he has added you." }
        }
    }
}

/** One first-run page: a header with the way back, then its content in a scrolling column. */
@Composable
fun FirstRunPage(title: String, backDescription: String, backTag: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The whole page fills the screen and carries the "firstrun" tag.
    Column(Modifier.fillMaxSize().background(Seq1.Stone900).testTag("firstrun")) {
        RecoverHeader(title, backDescription, backTag, onBack)
        // Only the inner column scrolls, so the header with its way back stays in place.
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { content() }
    }
}

/** The 12 words to write on paper; they show only once asked for. */
@Composable
fun WriteDownWords(words: List<String>, onSaved: () -> Unit, onBack: () -> Unit) {
    // Both flags are keyed on the words, so a new word list hides the words again and clears the
    // tick.
    val shown = remember(words) { mutableStateOf(false) }
    val written = remember(words) { mutableStateOf(false) }
    FirstRunPage("YOUR 12 WORDS", "Back", "firstrun-back", onBack) {
        Para("These 12 words are your key. Write them on paper, in order, and keep it safe: anyone with them is you, and nobody can give them back if you lose them.")
        RecoverCard("ON PAPER", "firstrun-words-card") {
            if (!shown.value) {
                PrincipalFirstRunLambda1(0, shown)()
            } else {
                // chunked(3) gives rows of three. The number is row * 3 + i + 1; for example, row
                // 2, position 1 gives 8, tagged "firstrun-word-8".
                words.chunked(3).forEachIndexed { row, three ->
                    Row {
                        three.forEachIndexed { i, word ->
                            val n = row * 3 + i + 1
                            Text("$n. $word", Modifier.width(110.dp).testTag("firstrun-word-$n"),
                                color = Seq1.Display.copy(alpha = 0.9f), style = mono(13, FontWeight.Bold))
                        }
                    }
                }
                // The link toggles the tick both ways, so the user can untick it again.
                RecoverLink(if (written.value) "\u2713 I HAVE WRITTEN THEM DOWN" else "TICK WHEN WRITTEN DOWN", "firstrun-written-tick") {
                    written.value = !written.value
                }
            }
        }
        // The page can only move on while the tick is set.
        RecoverButton("I'VE WRITTEN THEM DOWN", "firstrun-written", enabled = written.value, onClick = onSaved)
    }
}

/** Three of the words typed back from the paper, so a wrong copy is found now, not later. */
@Composable
fun CheckWords(words: List<String>, onSaved: () -> Unit, onBack: () -> Unit) {
    // Three word numbers, fixed for these words.
    val picks = remember(words) { (1..words.size).shuffled(SecureRandom()).take(3).sorted() }
    // There is one entry per pick, and it is keyed on the words like picks and status, so new
    // words clear the typed answers.
    val entries = remember(words) { mutableStateListOf("", "", "") }
    val status = remember(words) { mutableStateOf("") }
    FirstRunPage("CHECK YOUR PAPER", "Back to the words", "firstrun-back", onBack) {
        Para("Type these words from your paper, so we know it is right before you rely on it.")
        RecoverCard("FROM YOUR PAPER", "firstrun-check-card") {
            // `index` is the slot (0 to 2) used for the entry and the test tag. `number` is the
            // 1-based word position shown in the label.
            picks.forEachIndexed { index, number ->
                PField(entries[index], remember(entries, index) { PrincipalFirstRunLambda6(entries, index, status) },
                    "WORD $number", "firstrun-check-$index")
            }
            StatusSlot(status.value, "firstrun-check-status", Seq1.Amber300)
            RecoverActionRow(Modifier, { PrincipalFirstRunLambda7(onBack, 0)(this) }) {
                // CHECK is enabled only when all three slots are filled.
                RecoverButton("CHECK", "firstrun-check-go", enabled = entries.all { it.isNotBlank() }) {
                    // The first mismatching slot wins. Only the typed side is trimmed and
                    // lowercased, in the root locale. Example: picks [2, 7, 11] with " Apple " in
                    // slot 1 compares "apple" with words[6].
                    val wrong = picks.indices.firstOrNull { i ->
                        entries[i].trim().lowercase(Locale.ROOT) != words[picks[i] - 1]
                    }
                    // The message gives the word's position on paper, for example "Word 7", not
                    // the slot index.
                    if (wrong == null) onSaved() else status.value = "Word ${picks[wrong]} does not match. Look at your paper again."
                }
            }
        }
    }
}

/** The principal's public key, to send to the owner so that he can add it; COPY puts it on the clipboard. */
@Composable
fun ShareKeyCard(host: AppHost, pubkey: String, announce: () -> Unit) {
    // The hex key is encoded as an npub once per pubkey. If decoding or encoding throws, the raw
    // pubkey string is shown instead.
    val npub = remember(pubkey) { runCatching { Bech32.encode("npub", hexToBytes(pubkey)) }.getOrDefault(pubkey) }
    RecoverCard("YOUR PUBLIC KEY", "firstrun-share-card") {
        Text(npub, Modifier.testTag("firstrun-npub"), color = Seq1.Display.copy(alpha = 0.85f), style = mono(11))
        RecoverActionRow(Modifier, { Para("Send this to Morgan. It is safe to share.", 0.6f) }) {
            PrincipalFirstRunLambda5(host, npub, announce)()
        }
    }
}

/** The splash's MAKE MY KEY. */
@Composable
internal fun FirstRunMakeAction(onMake: () -> Unit) = makeKeyButton(onMake)()

/** The splash's USE MY KEY. */
@Composable
internal fun FirstRunUseAction(onUse: () -> Unit) = useKeyButton(onUse)()

/** The home screen's refresh: loads it again, and says what went wrong in its note. */
internal class PrincipalHomeScreenRefreshJob(
    private val viewing: Boolean,
    private val host: AppHost,
    private val loading: MutableState<Any?>,
    private val me: MutableState<Any?>,
    private val note: MutableState<Any?>,
    private val view: MutableState<Any?>,
    private val looks: MutableState<Any?>,
    private val agreement: MutableState<Any?>,
    @Suppress("UNUSED_PARAMETER") completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    // The casts assume each state holds the type the load expects; a state holding another type
    // fails when the load uses it.
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching also catches CancellationException, so the failure branch rethrows it to
        // keep coroutine cancellation working.
        runCatching {
            principalHomeScreenLoad(viewing, host, loading as MutableState<Boolean>, me as MutableState<kotlinx.serialization.json.JsonObject?>,
                note as MutableState<String?>, view as MutableState<kotlinx.serialization.json.JsonObject?>,
                looks as MutableState<List<kotlinx.serialization.json.JsonObject>>, agreement as MutableState<kotlinx.serialization.json.JsonObject?>)
        }.onFailure {
            if (it is kotlinx.coroutines.CancellationException) throw it
            // On any other failure, the loading flag is cleared and the note gets
            // PrincipalSession's explanation of the error.
            loading.value = false
            note.value = PrincipalSession.explain(it)
        }
    }
}

/** The home screen's retry: the same load as [PrincipalHomeScreenRefreshJob]. */
internal class PrincipalHomeScreenActionJob(
    viewing: Boolean, host: AppHost, loading: MutableState<Any?>, me: MutableState<Any?>, note: MutableState<Any?>,
    view: MutableState<Any?>, looks: MutableState<Any?>, agreement: MutableState<Any?>, completion: Any?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The retry builds a refresh job from the same arguments, so both paths share one load and the
     * same failure handling.
     */
    private val load = PrincipalHomeScreenRefreshJob(viewing, host, loading, me, note, view, looks, agreement, completion)

    override suspend fun invoke(scope: CoroutineScope) = load(scope)
}
