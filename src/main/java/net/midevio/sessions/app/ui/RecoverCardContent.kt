/*
 * Builds the body of the manual recovery card as a column lambda: a warning, an instruction line,
 * a row that pairs the key field with the open button, and one status line below. Every value
 * shown comes from shared MutableState holders. RecoverKeyField, RecoverOpenButton and its click
 * action write to those same holders, so the status line follows their changes on recomposition.
 */
package net.midevio.sessions.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import kotlinx.coroutines.CoroutineScope

import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono

import okhttp3.OkHttpClient

/**
 * The same state holders are handed on unchanged to the field and button lambdas, so anything they
 * write is read back here when choosing the status line.
 */
internal class RecoverCardContent(
    private val requester: FocusRequester,
    private val keyText: MutableState<String>,
    private val keyError: MutableState<String?>,
    private val deviceName: String,
    private val scope: CoroutineScope,
    private val recoverPair: Pair<*, *>,
    private val dataPath: String,
    private val client: OkHttpClient,
    private val baseUrl: String,
    private val opening: MutableState<Boolean>,
    private val problem: MutableState<String?>,
    private val selfTestStatus: MutableState<String?>,
    private val snapshot: MutableState<String>,
    private val live: MutableState<String>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(columnScopeInstance: ColumnScope, composer: Composer, i: Int) {
        var explainText: String
        var explainTag: String

        // When the change bits in i report no new input and the composer allows skipping, the
        // whole body is skipped and the previous output is kept. For example, i = 0x10 gives
        // parametersChanged false.
        if (composer.shouldExecute(
                parametersChanged = i and 0x00000011 != 0x00000010,
                flags = i and 0x00000001,
            )
        ) {
            Text(
                text = "Only use this if rebuilding from the restore stick has failed.",
                modifier = Modifier.testTag("recover-manual-warning"),
                color = Seq1.Amber300,
                style = mono(12, FontWeight.Bold),
            )

            Text(
                text = "This opens a step-by-step guide to rebuilding the server by hand, for someone experienced or for Claude on the Mac. It needs the paper recovery sheet: type its first line, which starts AGE-SECRET-KEY-1.",
                color = Seq1.Display.copy(alpha = 0.7f),
                style = mono(11),
            )

            // The first slot is passed null. Both content lambdas are remembered under fixed keys,
            // so the field and the button keep their identity across recompositions.
            RecoverActionRow(
                null,
                rememberComposableLambda(
                    -1173099802,
                    true,
                    RecoverKeyField(requester, keyText, keyError),
                ),
                rememberComposableLambda(
                    -57974611,
                    true,
                    RecoverOpenButton(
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
                    ),
                ),
            )

            // The status line follows a fixed priority. A keyError message (amber, tagged
            // recover-problem) beats a problem message (teal, tagged recover-selftest). That beats
            // the opening progress line, and the fixed explanation shows only when none of these
            // apply. For example, keyError "x" with opening true shows only "x".
            val currentProblem = keyError.value
            val currentSelfTest = problem.value

            if (currentProblem != null) {
                // Each branch has its own replace group with a distinct key, so the composer can
                // swap the slot's content when a different branch is chosen.
                composer.startReplaceGroup(118313035)
                StatusSlot(currentProblem, "recover-problem", Seq1.Amber300)
                composer.endReplaceGroup()
            } else if (currentSelfTest != null) {
                composer.startReplaceGroup(118316009)
                StatusSlot(currentSelfTest, "recover-selftest", Seq1.Teal)
                composer.endReplaceGroup()
            } else if (opening.value) {
                composer.startReplaceGroup(118318778)
                val snapshotText = snapshot.value
                val fetchedText = live.value
                // With snapshot "ok" and live "pending" this reads "SNAPSHOT ok · LIVE pending".
                explainText = "SNAPSHOT $snapshotText · LIVE $fetchedText"
                explainTag = "recover-status"
                StatusSlot(explainText, explainTag)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(118322750)
                explainText = "Works with the server down. The key is used once and never saved."
                explainTag = "recover-explain"
                StatusSlot(explainText, explainTag)
                composer.endReplaceGroup()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
