package net.midevio.kit.android

import android.content.Context
import android.content.Intent
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.midevio.kit.core.NostrSigner

/**
 * Android NostrSigner backed by Amber. Tries Amber's ContentProvider
 * silently first and falls through to an Activity intent when the silent
 * path can't sign.
 *
 * The intent path is bound to the signer's package via `setPackage(...)`,
 * using the package name returned by `Amber.getPublicKey`.
 */
class AmberSigner(
    private val context: Context,
    override val pubkey: String,
    private val signerPackage: String,
) : NostrSigner {

    override suspend fun signEvent(eventJson: String): String {
        // A null from the silent path falls through to the prompt; a rejection throws instead, so
        // the user is never prompted after one.
        querySilent(eventJson)?.let { return it }
        return signWithPrompt(eventJson)
    }

    /**
     * Silent signing on the IO dispatcher against Amber's ContentProvider.
     * Returns the signed event if Amber provides one; `null` means the
     * caller should fall through to the Activity prompt.
     * Throws when the provider reports a "rejected" column.
     */
    private suspend fun querySilent(eventJson: String): String? =
        withContext(Dispatchers.IO) {
            val cursor = try {
                context.contentResolver.query(
                    Uri.parse("content://$signerPackage.SIGN_EVENT"),
                    arrayOf(eventJson, "", pubkey),
                    null, null, null,
                )
            } catch (e: Throwable) {
                // Any failure to query, such as a missing provider, counts as no silent result
                // rather than an error.
                null
            } ?: return@withContext null

            cursor.use {
                // The column's presence alone means rejection, checked before moveToFirst so it
                // throws even on an empty cursor.
                if (it.getColumnIndex("rejected") > -1) {
                    throw SignerIntents.Rejected("Amber is set to always reject SEQ1 Sessions")
                }
                if (!it.moveToFirst()) return@withContext null
                val idx = it.getColumnIndex("event")
                if (idx < 0) null else it.getString(idx)
            }
        }

    suspend fun signWithPrompt(eventJson: String): String {
        val uri = Uri.parse("nostrsigner:$eventJson")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Binds the intent to the package from Amber.getPublicKey so no other app handles the
            // sign request.
            setPackage(signerPackage)
            putExtra("type", "sign_event")
            putExtra("current_user", pubkey)
        }
        val result = SignerIntents.launch(intent)
        return result.getStringExtra("event")
            ?: throw SignerIntents.Rejected("Amber returned no signed event")
    }
}
