package net.midevio.stubs

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import net.midevio.kit.core.Bech32
import net.midevio.kit.core.DeviceKey
import net.midevio.kit.core.hexToBytes
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the Amber signer, an external app that can't be had here: its silent-signing
 * ContentProvider (`content://<package>.SIGN_EVENT`) and its `nostrsigner:` activity, registered
 * with Robolectric's content resolver and package manager. It holds one Nostr key and signs
 * with it (kit/core's [DeviceKey]), answering as Amber does: `get_public_key` with the npub and
 * its package, `sign_event` with the signed event.
 */
object AmberStub {
    const val PACKAGE = "com.greenart7c3.nostrsigner"

    /** The key Amber holds: fixed, so a stub server can be told to authorise it. */
    val key = DeviceKey(MessageDigest.getInstance("SHA-256").digest("amber stand-in".toByteArray()))

    /** The hex public key of [key]. */
    val pubkey: String get() = key.pubkey

    /** Whether the provider signs silently; when false it answers nothing and the app prompts. */
    @Volatile var silent = true

    /** Whether Amber is set to always reject this app (the provider's `rejected` column). */
    @Volatile var rejectAll = false

    /** Installs the provider and the activity into the running Robolectric app. */
    fun install(context: Context) {
        val info = ProviderInfo().apply {
            authority = "$PACKAGE.SIGN_EVENT"
            packageName = PACKAGE
            name = Provider::class.java.name
        }
        Robolectric.buildContentProvider(Provider::class.java).create(info)
        val pm = shadowOf(context.packageManager)
        val component = ComponentName(PACKAGE, "$PACKAGE.MainActivity")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(
            component,
            IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("nostrsigner")
            },
        )
    }

    /**
     * Answers the signer request that [activity] started last, as Amber's activity does; false
     * when none is waiting. Call on the main thread.
     */
    fun answer(activity: Activity): Boolean {
        val shadow = shadowOf(activity)
        val started = shadow.nextStartedActivityForResult ?: return false
        val request = started.intent
        val result = when (request.getStringExtra("type")) {
            "get_public_key" -> Intent()
                .putExtra("result", Bech32.encode("npub", hexToBytes(pubkey)))
                .putExtra("package", PACKAGE)
            "sign_event" -> Intent().putExtra("event", sign(request.data!!.schemeSpecificPart))
            else -> null
        }
        shadow.receiveResult(request, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        return true
    }

    private fun sign(eventJson: String): String = runBlocking { key.signEvent(eventJson) }

    /** Amber's silent-signing provider: the projection is (event JSON, "", the user's pubkey). */
    class Provider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
            if (rejectAll) return MatrixCursor(arrayOf("rejected"))
            if (!silent || projection == null || projection.isEmpty()) return null
            val signed = sign(projection[0])
            return MatrixCursor(arrayOf("signature", "event")).apply {
                addRow(arrayOf(signed.substringAfter("\"sig\":\"").substringBefore('"'), signed))
            }
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }
}

/** The server knows the Amber stand-in's key: it may sign in. */
fun installAmber(s: StubServer) {
    s.state.allow(AmberStub.pubkey)
}
