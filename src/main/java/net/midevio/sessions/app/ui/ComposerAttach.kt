package net.midevio.sessions.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import net.midevio.kit.core.Markdown
import net.midevio.sessions.app.PickedFile
import net.midevio.sessions.core.SessionsApi

// A composer's attachments: pick, paste or drop files, upload them, hand each on as it lands.

/**
 * The attach control of one composer. [lock] opens the file picker, [spareList] the camera (null
 * when the composer has none), [awaiters] attaches files at once (a pasted image, a drop);
 * [isOpen] holds while a pick or an upload is under way.
 */
class Latch internal constructor(
    val lock: () -> Unit,
    val spareList: (() -> Unit)?,
    val awaiters: (List<PickedFile>) -> Unit,
    private val busy: State<Boolean>,
) {
    val isOpen: Boolean get() = busy.value

    @Suppress("PropertyName")
    val _isOpen: Boolean get() = busy.value
}

/**
 * The attach control for a composer in [region] keyed by [room]; each uploaded file reaches
 * [onAttached] as its message line (see [attachmentLine]). Without a client there is none.
 */
@Composable
fun rememberComposerAttach(
    api: SessionsApi?,
    region: Region,
    room: String,
    onAttached: (String) -> Unit,
): Latch? = rememberAttach(api, region, room) { onAttached(attachmentLine(it)) }

/** As [rememberComposerAttach], handing on each upload as an [Attachment]. */
@Composable
internal fun rememberAttach(
    api: SessionsApi?,
    region: Region,
    room: String,
    onAttachment: (Attachment) -> Unit,
): Latch? {
    val scope = rememberCoroutineScope()
    val busy = remember(room) { mutableStateOf(false) }
    val latest = remember { mutableStateOf(onAttachment) }
    latest.value = onAttachment
    val upload: (List<PickedFile>) -> Unit = { files ->
        // One upload at a time; files arriving meanwhile are dropped, as the button is disabled.
        if (api != null && files.isNotEmpty() && !busy.value) {
            busy.value = true
            scope.launch { uploadComposerFiles(api, files, latest, busy) }
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        val app = net.midevio.sessions.app.Platform.current
        if (app != null) upload(uris.map { UriFile(app.contentResolver, it) })
    }
    ComposerDrop.Register(region, room) { upload(it) }
    if (api == null) return null
    return remember(room, api) { Latch({ picker.launch("*/*") }, null, { upload(it) }, busy) }
}

/** An attachment as a line of a message: an image's URL, which shows inline, or a file link. */
fun attachmentLine(a: Attachment): String =
    if (a.mime.startsWith("image/") || Markdown.imageUrl(a.url) != null) a.url else "[${a.name}](${a.url})"

/** The text with one line per attachment after it. */
fun messageWithAttachments(text: String, attachments: List<Attachment>): String =
    (listOf(text) + attachments.map { attachmentLine(it) }).filter { it.isNotBlank() }.joinToString("\n")

/** The text with one line per attachment line (see [rememberComposerAttach]) after it. */
@JvmName("messageWithLines")
fun messageWithAttachments(text: String, lines: List<String>): String =
    (listOf(text) + lines).filter { it.isNotBlank() }.joinToString("\n")
