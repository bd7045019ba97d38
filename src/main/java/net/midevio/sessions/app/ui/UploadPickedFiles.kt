/*
 * Packs picked files into one upload on the IO dispatcher: one file goes as it is, several become
 * an in-memory zip with a timestamped name, and an Attachment describes the result.
 */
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
import net.midevio.sessions.core.SessionsApi
import net.midevio.sessions.core.uploadFile

suspend fun uploadPickedFiles(files: List<PickedFile>, api: SessionsApi): Attachment =
    withContext(Dispatchers.IO) {
        // Only exactly one file keeps its own name and mime; an empty list takes the zip path and
        // uploads an archive with no entries.
        val (storedName, mime, bytes) = if (files.size == 1) {
            val file = files[0]
            val display = file.name()
            val type = file.mime()
            val data = file.open().use { it.readBytes() }
            Triple(display, type, data)
        } else {
            // Several files are bundled into one zip archive.
            val buffer = ByteArrayOutputStream()
            ZipOutputStream(buffer).use { zip ->
                val usedNames = HashSet<String>()
                files.forEach { file ->
                    zip.putNextEntry(ZipEntry(uniqueEntryName(file.name(), usedNames)))
                    file.open().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            val stamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.UK).format(Date())
            Triple("files-$stamp.zip", "application/zip", buffer.toByteArray())
        }
        val url = api.uploadFile(storedName, mime, bytes)
        // Size is the uploaded byte count, so for several files it is the zip's size.
        Attachment(url, storedName, mime, bytes.size.toLong())
    }
