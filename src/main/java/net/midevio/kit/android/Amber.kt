package net.midevio.kit.android

import android.content.Intent
import android.net.Uri

import net.midevio.kit.core.normalisePubkey

/**
 * Android signer discovery via Amber. Launches the `nostrsigner:` intent and
 * extracts the public key together with the signer's package name.
 */
object Amber {

    /**
     * Launch Amber's `get_public_key` intent and return the normalised
     * pubkey plus the signer's package name. The package name lets
     * `AmberSigner` call `setPackage(...)` on its sign intents.
     *
     * @throws SignerIntents.Rejected when Amber returns no public key
     */
    suspend fun getPublicKey(): Pair<String, String> {
        val data = Uri.parse("nostrsigner:")
        val intent = Intent(Intent.ACTION_VIEW, data).apply {
            putExtra("type", "get_public_key")
            // Declares up front only the sign_event permission, limited to kind 27235.
            putExtra("permissions", "[{\"type\":\"sign_event\",\"kind\":27235}]")
        }
        val result = SignerIntents.launch(intent)
        val pubkey = result.getStringExtra("result")
            ?: throw SignerIntents.Rejected("Amber returned no public key")
        // Without a package extra, fall back to a fixed package name so AmberSigner always has one
        // for setPackage.
        val pkg = result.getStringExtra("package") ?: "com.greenart7c3.nostrsigner"
        // Only the pubkey is normalised; the package name passes through as returned.
        return Pair(normalisePubkey(pubkey), pkg)
    }
}
