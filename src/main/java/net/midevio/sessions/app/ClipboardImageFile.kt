/*
 * Presents a pasted clipboard image URI as a PickedFile, read through the app's content resolver.
 */
package net.midevio.sessions.app

import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream

class ClipboardImageFile(
    val mimeType: String,
    val app: SessionsApp,
    val uri: Uri,
) : PickedFile {
    /**
     * Example: a MIME type of "image/png;q=1" gives the name "pasted.png".
     */
    override fun name() = "pasted.${mimeType.substringAfter("/").substringBefore(";")}"
    override fun mime() = mimeType
    @Throws(FileNotFoundException::class)
    override fun open(): InputStream = app.contentResolver.openInputStream(uri)!!
}
