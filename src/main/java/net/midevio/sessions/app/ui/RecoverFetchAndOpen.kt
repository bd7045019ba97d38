package net.midevio.sessions.app.ui

import net.midevio.sessions.app.recover.Recover
import okhttp3.OkHttpClient

/** Fetches both documents from [base], then opens them as the fetched copy. */
internal fun fetchAndOpenRecovery(
    http: OkHttpClient,
    base: String,
    identity: String,
    verifyKey: String,
): Recover.Doc {
    // Either fetch throwing ends the call before open runs, so no document is returned.
    val age = Recover.fetchGet(base, "RECOVERY.md.age", http)
    val sig = Recover.fetchGet(base, "RECOVERY.md.sig", http)
    return Recover.open(identity, verifyKey, Recover.Source.FETCHED, age, sig)
}
