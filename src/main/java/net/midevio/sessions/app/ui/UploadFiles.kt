package net.midevio.sessions.app.ui

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.uploadFile

/** Upload the picked files and copy the returned link. A single input is
 *  uploaded as itself; several are packed into one timestamped zip.
 *  Returns a status message for the user. */
internal suspend fun uploadFiles(
    uris: List<PickedFile>, vm: SessionsViewModel,
): String = withContext(Dispatchers.IO) {
    val (fileName, mime, bytes) = if (uris.size == 1) {
        val u = uris[0]
        Triple(u.name(), u.mime(),
            u.open().use { it.readBytes() })
    } else {
        val baos = ByteArrayOutputStream()
        // Closing the zip writes its central directory, so the bytes are read only after this
        // block ends; earlier bytes would be a truncated archive.
        ZipOutputStream(baos).use { zip ->
            val used = HashSet<String>()
            for (u in uris) {
                // Repeated or missing names get a numbered entry name, since putNextEntry throws
                // a ZipException on a duplicate.
                zip.putNextEntry(ZipEntry(uniqueEntryName(u.name(), used)))
                u.open().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        // Fourteen digits, year down to seconds, in local time; Locale.UK keeps the digits ASCII
        // on any device locale.
        val stamp = SimpleDateFormat(
            "yyyyMMddHHmmss", Locale.UK).format(Date())
        Triple("files-$stamp.zip", "application/zip", baos.toByteArray())
    }
    val link = vm.api.uploadFile(fileName, mime, bytes)
    // Copy the link on the main thread.
    withContext(Dispatchers.Main) { copyLink(link) }
    if (uris.size == 1) "Image ready — link copied"
    else "${uris.size} files zipped — link copied"
}

internal fun uniqueEntryName(name: String?, used: MutableSet<String>): String {
    val base = if (name.isNullOrEmpty()) "file" else name
    var candidate = base
    var n = 1
    while (!used.add(candidate)) {
        val dot = base.lastIndexOf('.')
        candidate = if (dot > 0) "${base.substring(0, dot)}-$n${base.substring(dot)}" else "$base-$n"
        n++
    }
    return candidate
}
