/*
 * Draws the card's open button and gives it a click action cached in the composer's remembered
 * slot. The label and the enabled flag are read from opening and keyText on every run. The
 * RecoverOpenAction is built once and reused until one of its plain inputs changes.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient

internal class RecoverOpenButton(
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
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        var openLabel: String
        var openEnabled: Boolean
        var rememberedLambda: () -> Unit

        if (composer.shouldExecute(
                parametersChanged = i and 0x00000003 != 0x00000002,
                flags = i and 0x00000001,
            )
        ) {
            // The button is disabled while opening, or when the field is empty or holds only
            // whitespace. An empty field shows UNLOCK, disabled.
            openLabel = if (opening.value) "OPENING" else "UNLOCK"
            openEnabled = !keyText.value.isBlank() && !opening.value

            val keyChanged = composer.changed(deviceName)
            // The non-short-circuit or makes every changed check run each time, because each check
            // reads and updates its own remembered slot.
            val paramsChanged = composer.changedInstance(scope) or
                composer.changedInstance(recoverPair) or
                composer.changed(dataPath) or
                composer.changedInstance(client) or
                composer.changed(baseUrl)
            val cachedLambda = composer.rememberedValue()

            // Composer.Empty means nothing is cached yet, as on first composition. The state
            // holders are not compared: the action reads their values at click time, so value
            // changes need no new action.
            if (keyChanged || paramsChanged || cachedLambda == Composer.Empty) {
                val newLambda = RecoverOpenAction(
                    opening = opening,
                    keyText = keyText,
                    keyError = keyError,
                    problem = problem,
                    selfTestStatus = selfTestStatus,
                    snapshot = snapshot,
                    live = live,
                    deviceName = deviceName,
                    dataPath = dataPath,
                    baseUrl = baseUrl,
                    recoverPair = recoverPair,
                    scope = scope,
                    client = client,
                )
                composer.updateRememberedValue(newLambda)
                rememberedLambda = newLambda
            } else {
                rememberedLambda = cachedLambda as () -> Unit
            }

            RecoverButton(
                label = openLabel,
                tag = "recover-open",
                enabled = openEnabled,
                onClick = rememberedLambda,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
