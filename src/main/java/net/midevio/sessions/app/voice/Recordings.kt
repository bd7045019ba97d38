/*
 * Stores each recording as an audio file plus a JSON metadata file named by its id, and publishes
 * the parsed list through items. save copies the audio and then calls write, which stores metadata
 * through a temp file and a rename; write and delete both end in refresh, which rereads every
 * .json file. save, delete, write and togglePinned synchronize on the object.
 */
package net.midevio.sessions.app.voice

import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.SessionsViewModel

/**
 * On-device recording store: `recordings/<id>.<ext>` audio + `<id>.json` metadata under
 * [Platform.storageDir].
 */
object Recordings {
    /**
     * Unknown keys are ignored when reading, and fields still at their default value are left out
     * when writing.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val _items = MutableStateFlow<List<LocalRecording>>(emptyList())
    val items: StateFlow<List<LocalRecording>> = _items

    private fun dir(): File {
        val p = Platform.current ?: error("Platform.install() not called")
        return File(p.storageDir, "recordings").apply { mkdirs() }
    }

    fun find(id: String): LocalRecording? =
        runCatching { json.decodeFromString<LocalRecording>(metaFile(id).readText()) }.getOrNull()

    @Synchronized
    fun delete(id: String) {
        // The audio file name is derived from the metadata, so the audio has to be removed before
        // the .json is deleted.
        find(id)?.let { audioFile(it).delete() }
        metaFile(id).delete()
        refresh()
    }

    /** @return the saved recording (id minted here). */
    @Synchronized
    fun save(
        durationMs: Long,
        startedAt: Long,
        audio: File,
        mimeType: String,
    ): LocalRecording {
        val id = UUID.randomUUID().toString()
        val rec = LocalRecording(createdAt = startedAt, durationMs = durationMs, id = id, mimeType = mimeType)
        audio.copyTo(audioFile(rec))
        write(rec)
        return rec
    }

    /**
     * The checks run in order: "audio/mp4" gives .m4a, and an unmatched type such as "audio/aac"
     * falls back to .webm.
     */
    fun audioFile(r: LocalRecording): File {
        // File extension follows the container named in the MIME type.
        val ext = when {
            "mp4" in r.mimeType -> ".m4a"
            "ogg" in r.mimeType -> ".ogg"
            "wav" in r.mimeType -> ".wav"
            else -> ".webm"
        }
        return File(dir(), "${r.id}$ext")
    }

    internal fun metaFile(id: String) = File(dir(), "$id.json")

    @Synchronized internal fun write(rec: LocalRecording) {
        // The .json.tmp name doesn't end in .json, so refresh never parses a half-written file.
        val tmp = File(dir(), "${rec.id}.json.tmp")
        tmp.writeText(json.encodeToString(rec))
        tmp.renameTo(metaFile(rec.id))
        refresh()
    }

    /** Pins [id] (kept by [clear]), or unpins it. */
    @Synchronized
    fun togglePinned(id: String) {
        val rec = find(id) ?: return
        write(rec.copy(pinned = !rec.pinned))
    }

    /** Deletes every recording that isn't pinned. */
    suspend fun clear(model: SessionsViewModel) = withContext(Dispatchers.IO) {
        // Works from the last refreshed list, so recordings that are not yet in items are kept.
        items.value.filter { !it.pinned }.forEach { delete(it.id) }
    }

    fun refresh() {
        // Files that fail to parse are dropped, and the list is sorted oldest first by createdAt.
        _items.value = dir().listFiles { f -> f.name.endsWith(".json") }.orEmpty()
            .mapNotNull { runCatching { json.decodeFromString<LocalRecording>(it.readText()) }.getOrNull() }
            .sortedBy { it.createdAt }
    }
}
