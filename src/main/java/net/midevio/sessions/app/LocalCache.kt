/*
 * Names cache files as a prefix, then two sanitized keys joined by ~, then an extension, and parse
 * splits such names back into their keys. Because safe turns ~ into _, the only ~ in a name is the
 * separator. The init block deletes chat and terminal files that lack it.
 */
package net.midevio.sessions.app

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** On-disk cache of chat, reaction and terminal-screen files. */
class LocalCache(filesDir: File) {
    var lastStateKey: String? = null
    val dir = File(filesDir, "cache").apply { mkdirs() }

    /**
     * Decoding tolerates fields in cached data that the target classes do not declare.
     */
    val json = Json { ignoreUnknownKeys = true }

    init {
        // Remove chat/term files whose names lack the `~` key separator.
        runCatching {
            dir.listFiles()?.forEach { f ->
                if ((f.name.startsWith("chat-") || f.name.startsWith("term-")) && !f.name.contains("~")) {
                    f.delete()
                }
            }
        }
    }

    val reactionsSerializer = MapSerializer(String.serializer(), ListSerializer(String.serializer()))

    companion object {
        // Replaces every character outside letters, digits, _ and -, so "a.b~c" becomes "a_b_c".
        fun safe(s: String): String = s.replace(Regex("[^A-Za-z0-9_-]"), "_")
        fun write(f: File, text: String) {
            val tmp = File("${f.path}.tmp")
            tmp.writeText(text)
            tmp.renameTo(f)
        }

        /** Splits a cache file name into its two `~`-separated keys, or null
         *  if the name is not a chat, reaction or terminal cache file. */
        fun parse(name: String): Pair<String, String>? {
            val body = when {
                name.startsWith("chat-") && name.endsWith(".json") ->
                    name.removePrefix("chat-").removeSuffix(".json")
                name.startsWith("react-") && name.endsWith(".json") ->
                    name.removePrefix("react-").removeSuffix(".json")
                name.startsWith("term-") && name.endsWith(".txt") ->
                    name.removePrefix("term-").removeSuffix(".txt")
                else -> return null
            }
            val sep = body.lastIndexOf("~")
            // sep > 0 requires a non-empty first key. For example, chat-dev_1~abc.json gives
            // (dev_1, abc), while term-x.txt has no ~ and gives null.
            return if (sep > 0) Pair(body.substring(0, sep), body.substring(sep + 1)) else null
        }
    }

    fun chatFile(backchannel: String, gateKey: String) = File(dir, "chat-${safe(backchannel)}~${safe(gateKey)}.json")
    fun termFile(backchannel: String, sessionId: String) = File(dir, "term-${safe(backchannel)}~${safe(sessionId)}.txt")

    val lastScreenSave = HashMap<String, Long>()
}
