package net.midevio.sessions.app.ui

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

import java.io.InputStream

import net.midevio.sessions.app.PickedFile

// Display name and type as the provider reports them; "file"/octet-stream otherwise.
class UriFile(private val cr: ContentResolver, private val u: Uri) : PickedFile {
    /** The content URI this file reads. */
    val uri: Uri get() = u
    override fun mime(): String { val m = cr.getType(u); return m ?: "application/octet-stream" }
    override fun name(): String {
        val p = arrayOf(OpenableColumns.DISPLAY_NAME)
        // use closes the cursor; a null cursor, empty result or null name falls back to "file".
        val nm = cr.query(u, p, null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        return nm ?: "file"
    }
    /**
     * Throws NullPointerException if the provider returns no stream.
     */
    override fun open(): InputStream = cr.openInputStream(u)!!
}
