package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.recover.Recover
import okhttp3.OkHttpClient

/**
 * Open with the resolved identity: the embedded snapshot first, then the fetch. A fetched
 * document replaces the shown one only when it was generated after it (or when either date
 * is missing on the shown side); one generated at or before the snapshot's leaves the
 * snapshot on screen.
 *
 * A failed fetch reads "refused" when the document was rejected and "not reached" otherwise.
 */
internal suspend fun openRecoveryWith(
    embedded: Pair<ByteArray, ByteArray>?,
    identity: String,
    verifyKey: String,
    docState: MutableState<Recover.Doc?>,
    snapshotLine: MutableState<String?>,
    problem: MutableState<String?>,
    fetchedLine: MutableState<String?>,
    http: OkHttpClient,
    base: String,
    busy: MutableState<Boolean>,
) {
    // Tracks the document opened by this call, apart from whatever docState held before.
    var current: Recover.Doc? = null
    if (embedded != null) {
        val (age, sig) = embedded
        runCatching {
            Recover.open(identity, verifyKey, Recover.Source.SNAPSHOT, age, sig)
        }.onSuccess { opened ->
            current = opened
            docState.value = opened
            snapshotLine.value = Recover.label(opened.generated)
        }.onFailure { e ->
            snapshotLine.value = "unreadable"
            problem.value = e.message
        }
    }

    fetchedLine.value = "checking…"
    runCatching {
        withContext(Dispatchers.IO) { fetchAndOpenRecovery(http, base, identity, verifyKey) }
    }.onSuccess { doc ->
        fetchedLine.value = Recover.label(doc.generated)
        val prior = current
        // The fetched copy wins with nothing shown, or when the shown date is missing. A missing
        // fetched date never wins, and equal dates keep the snapshot.
        val newer =
            prior == null ||
                Recover.instant(doc.generated)
                    ?.let { fetched -> Recover.instant(prior.generated)?.let { fetched.isAfter(it) } ?: true }
                    ?: false
        if (newer) {
            current = doc
            docState.value = doc
            // A live read supersedes a snapshot-open failure as the thing worth showing.
            problem.value = null
        }
    }.onFailure { e ->
        if (e is CancellationException) {
            busy.value = false
            throw e
        }
        fetchedLine.value = if (e is Recover.Failure) "refused" else "not reached"
        // With nothing shown, any failure becomes the problem.
        if (current == null) {
            problem.value = if (e is Recover.Failure) e.message
                else "Could not reach docs.example, and this build has no usable snapshot"
        } else if (e is Recover.Failure && e.message?.startsWith("SIGNATURE") == true) {
            problem.value = e.message
        }
    }
    if (current == null && problem.value == null) problem.value = "No rebuild guide available"
    // Both outcomes are caught above (cancellation clears busy before rethrowing), so busy is always cleared.
    busy.value = false
}
