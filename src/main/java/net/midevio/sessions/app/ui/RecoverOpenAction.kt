/*
 * Handles a press of the recovery card's open button by pulling an age identity out of the typed
 * text. The press then ends one of three ways: the key is reported invalid, the self-test runs on
 * the spot, or the card is marked as opening and RecoverOpenWith is launched in the given scope.
 * It only writes the shared state holders, which the card content reads to choose its status line.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.midevio.sessions.app.recover.Recover

import okhttp3.OkHttpClient

internal class RecoverOpenAction(
    private val opening: MutableState<Boolean>,
    private val keyText: MutableState<String>,
    private val keyError: MutableState<String?>,
    private val problem: MutableState<String?>,
    private val selfTestStatus: MutableState<String?>,
    private val snapshot: MutableState<String>,
    private val live: MutableState<String>,
    private val deviceName: String,
    private val dataPath: String,
    private val baseUrl: String,
    private val recoverPair: Pair<*, *>,
    private val scope: CoroutineScope,
    private val client: OkHttpClient,
) : () -> Unit {
    override fun invoke() {
        // Presses while opening is true do nothing, so one key cannot start two opens.
        if (!opening.value) {
            // The first age identity found anywhere in the typed text, upper-cased.
            val typed = Regex("AGE-SECRET-KEY-1[A-Z0-9]+", RegexOption.IGNORE_CASE)
                .find(keyText.value)
                ?.value
                ?.uppercase(Locale.ROOT)

            // The typed text "key: age-secret-key-1abc def" yields "AGE-SECRET-KEY-1ABC", because
            // the space ends the match. Since the comparison below uses the upper-cased value, a
            // self-test key typed in lower case still counts.
            if (typed == null) {
                keyError.value = "That is not the recovery key. The first line of the paper recovery sheet starts AGE-SECRET-KEY-1"
            } else if (typed == "AGE-SECRET-KEY-1SELFTESTPLACEHOLDER") {
                // Self-test key
                problem.value = null

                // The self-test runs on the calling thread. Any exception becomes the failure,
                // whose message, possibly null, goes into keyError while problem stays cleared.
                val selfTestResult = runCatching {
                    Recover.selfTest(typed)
                }

                if (selfTestResult.isSuccess) {
                    keyText.value = ""
                    keyError.value = null
                    problem.value =
                        "Self-test passed: this $deviceName opened the test file. " +
                            "Now type the real key."
                }

                val error = selfTestResult.exceptionOrNull()

                if (error != null) {
                    keyError.value = error.message
                }
            } else {
                // This is set before launching so the button turns to OPENING and is disabled, and
                // later presses are ignored. The typed key stays in the field.
                opening.value = true
                keyError.value = null
                problem.value = null
                scope.launch(
                    block = RecoverOpenWith(
                        recoverPair = recoverPair,
                        identity = typed,
                        dataPath = dataPath,
                        selfTestStatus = selfTestStatus,
                        snapshot = snapshot,
                        keyError = keyError,
                        live = live,
                        client = client,
                        baseUrl = baseUrl,
                        opening = opening,
                    ),
                )
            }
        }
    }
}
