/*
 * Packs a click or stream-reading body and up to three arguments into one object that runs as a ()
 * -> Unit. Each constructor stores arg0, arg1, arg2 and a classId. invoke casts the arguments to
 * the types the chosen branch expects, so a caller must pass them in exactly that order and with
 * those types, or a ClassCastException follows. The branches act on Compose state holders, the
 * view model, the app host and plain callbacks. Branch 13 and the final branch block on an HTTP
 * call and push the parsed chat messages into a producer channel.
 */
package net.midevio.sessions.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.midevio.kit.android.BiometricGate
import net.midevio.sessions.app.AppHost
import net.midevio.sessions.app.Pane
import net.midevio.sessions.app.SessionsApp
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.printRestoreCard
import net.midevio.sessions.app.recover.RestoreImage
import net.midevio.sessions.app.recover.RestoreSteps
import net.midevio.sessions.app.recover.StickTarget
import net.midevio.sessions.app.voice.LocalRecording
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.RecordingService
import net.midevio.sessions.app.voice.VoiceActions
import net.midevio.sessions.core.ChatMessage
import net.midevio.sessions.core.Gate
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.json
import okhttp3.internal.connection.RealCall

// Click and stream callbacks of the platform UI; classId picks the body that runs.
internal class PlatformUiLambda4 : () -> Unit {
    private val arg0: Any?
    private val arg1: Any?
    private val arg2: Any?
    private val classId: Int

    // The first state is kept as arg2, the second as arg1.
    constructor(arg0: Any?, arg2: MutableState<*>, arg1: MutableState<*>, classId: Int) {
        this.classId = classId
        this.arg0 = arg0
        this.arg2 = arg2
        this.arg1 = arg1
    }

    constructor(arg0: Any?, arg1: Any?, arg2: Any?, classId: Int) {
        this.classId = classId
        this.arg0 = arg0
        this.arg1 = arg1
        this.arg2 = arg2
    }

    override fun invoke() {
        when (this.classId) {
            // Creates a timestamped JPEG path under the cache's camera folder and launches the
            // capture with a content URI for that path.
            0 -> {
                val f = this.arg0 as Context
                val uri = this.arg1 as ManagedActivityResultLauncher<Uri, Boolean>
                val photoFile = this.arg2 as MutableState<File?>
                val dir = File(f.cacheDir, "camera")
                // mkdirs does no harm if the folder already exists. It must run before the camera
                // app writes into the folder.
                dir.mkdirs()
                val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.UK).format(Date())
                val imageFile = File(dir, "photo-" + stamp + ".jpg")
                // The path is stored before the launch so the result handler can tell which file
                // the camera wrote.
                photoFile.value = imageFile
                // The flag is raised before the launch, so it is already set when the camera
                // activity takes over.
                BiometricGate.suppressed = true
                // The authority is the package name plus ".camera". getUriForFile throws unless a
                // FileProvider with that authority covers this folder.
                uri.launch(FileProvider.getUriForFile(f, f.packageName + ".camera", imageFile))
            }

            // Copies a fixed attach command and shows a flash message. It then flips refreshKey so
            // anything keyed on it reloads.
            1 -> {
                val scope = this.arg0 as CoroutineScope
                val flash = this.arg2 as MutableState<String?>
                val refreshKey = this.arg1 as MutableState<Boolean>
                copyToClipboard("mosh acme.example -- tmux attach -t account-mgr")
                net.midevio.sessions.app.ui.flash(scope, flash, "attach command copied — paste in any terminal")
                scope.launch {
                    // Toggling rather than setting true gives each tap a new value, so repeated
                    // taps still trigger a change.
                    refreshKey.value = !refreshKey.value
                }
            }

            // With a non-null Gate the pending tap is cleared. With no gate, verify is called
            // instead and the tap stays recorded.
            2 -> {
                val allow = this.arg0 as Gate?
                val verify = this.arg1 as () -> Unit
                val tapped = this.arg2 as MutableState<Any?>
                if (allow != null) {
                    tapped.value = null
                } else {
                    verify()
                }
            }

            // Focuses the source pane, publishes the region through the shared ActiveRegion state,
            // then switches to the right pane, in that order.
            3 -> {
                val app = this.arg0 as SessionsViewModel
                val source = this.arg1 as String
                val dragMime = this.arg2 as Region
                app.focusPane(source)
                ActiveRegion.region.value = dragMime
                app.setPane(Pane.RIGHT)
            }

            // The highlight is cleared before closing so it never names a key that is already
            // closed.
            4 -> {
                val rules = this.arg0 as PrincipalChatsModel
                val key = this.arg1 as String
                val currentHighlight = this.arg2 as MutableState<String?>
                currentHighlight.value = null
                rules.close(key)
            }

            // arg0 is cast to SessionsApp, so it must be that concrete AppHost. The login is
            // copied before onCreate runs.
            5 -> {
                val store = this.arg0 as AppHost
                val login = this.arg1 as String
                val onCreate = this.arg2 as () -> Unit
                (store as SessionsApp).copyToClipboard(login)
                onCreate()
            }

            // Advances by the step's ordinal. Ordinal 0 calls onCreate, 3 moves to Words, 4 moves
            // to Check, and any other ordinal calls onComplete.
            6 -> {
                val onCreate = this.arg0 as () -> Unit
                val onComplete = this.arg1 as () -> Unit
                val step = this.arg2 as MutableState<FirstRunStep>
                when (step.value.ordinal) {
                    0 -> onCreate()
                    3 -> step.value = FirstRunStep.Words
                    4 -> step.value = FirstRunStep.Check
                    else -> onComplete()
                }
            }

            // Marks sendAsFile as "working", starts the recording, then clears the marker after
            // 200 ms. The busy state therefore lasts at least that long even when the launch
            // returns at once.
            7 -> {
                val tap = this.arg0 as LocalRecording
                val msgs = this.arg1 as CoroutineScope
                val sendAsFile = this.arg2 as MutableState<String?>
                sendAsFile.value = "working"
                VoiceActions.launchRecording(tap)
                msgs.launch {
                    delay(200L)
                    sendAsFile.value = null
                }
            }

            // Clears the marker, then removes the recording by id. Removing an id that is absent
            // leaves the map unchanged.
            8 -> {
                val onFinish = this.arg0 as SnapshotStateMap<String, LocalRecording>
                val flags = this.arg1 as LocalRecording
                val sendAsFile = this.arg2 as MutableState<String?>
                sendAsFile.value = null
                onFinish.remove(flags.id)
            }

            // Picks the target after the current one and wraps around. With three targets and the
            // current one at index 2, (2 + 1) % 3 = 0 selects the first. A target missing from the
            // list gives indexOf -1, which also selects the first.
            9 -> {
                val state = this.arg0 as StickTarget
                val state2 = this.arg1 as MutableState<String?>
                val sticky = this.arg2 as State<List<StickTarget>>
                val i = sticky.value.indexOf(state)
                state2.value = sticky.value[(i + 1) % sticky.value.size].id
            }

            // Builds a card-sized HTML page, 85.6 by 54 mm as set by @page, with each restore step
            // passed through RestoreSteps.esc. The page is then printed on the UI thread of the
            // live activity.
            10 -> {
                val app = this.arg0 as AppHost
                val html = this.arg1 as RestoreImage.Pointer?
                val msg = this.arg2 as MutableState<String?>
                val esc = RestoreSteps::esc
                val doc = buildString {
                    val t = esc
                    append("<!doctype html><html lang=\"en-GB\"><head><meta charset=\"utf-8\"><title>ACME restore card</title><style>")
                    append("@page{size:85.6mm 54mm;margin:0}")
                    append("html,body{margin:0;padding:0}")
                    append("body{width:85.6mm;height:54mm;box-sizing:border-box;padding:3.2mm 3.6mm;font-family:Menlo,'DejaVu Sans Mono',monospace;color:#111;background:#fff}")
                    append("h1{font-size:7.5pt;letter-spacing:.12em;margin:0 0 1.6mm}")
                    append("ol{margin:0;padding-left:4mm}")
                    append("li{font-size:6.6pt;line-height:1.3;margin:0 0 .9mm}")
                    append("p{font-size:5.6pt;margin:1.2mm 0 0;color:#333}")
                    append(".id{font-size:5pt;color:#555;margin-top:1mm;word-break:break-all}")
                    append("</style></head><body><h1>ACME RESTORE</h1><ol>")
                    for (step in RestoreSteps.STEPS) {
                        append("<li>")
                        append(t(step))
                        append("</li>")
                    }
                    append("</ol><p>")
                    append(t("Then wait. Progress shows on the server screen and in Sessions, ending with \"Restored - system live\"."))
                    append("</p>")
                    val version = html?.version
                    val digest = html?.sha256
                    // The image line appears only when there is a pointer and both its version and
                    // digest are present. The digest is shortened by RestoreImage.shortHash.
                    if (version != null && digest != null) {
                        append("<p class=\"id\">image ")
                        append(t(version))
                        append(" · ")
                        append(t(RestoreImage.shortHash(digest)))
                        append("</p>")
                    }
                    append("</body></html>")
                }
                // The activity is held through a reference that may be empty. When no activity is
                // available, nothing prints and the message asks the user to reopen the app.
                val ref = (app as SessionsApp).activity
                val act = ref?.get()
                if (act != null) {
                    act.runOnUiThread {
                        printRestoreCard(act, doc)
                    }
                    // msg is cleared as soon as the print is posted, before the print actually
                    // runs on the UI thread.
                    msg.value = null
                } else {
                    msg.value = "Open Sessions, then tap Print card again."
                }
            }

            // Closes the tap only once the clock has reached the expiry time in milliseconds. With
            // expiry 10000, a tap at 9999 does nothing and a tap at 10000 closes it.
            11 -> {
                val app = this.arg0 as SessionsViewModel
                val shape = this.arg1 as SessionEntry
                val expiry = this.arg2 as State<Long>
                if (System.currentTimeMillis() >= expiry.value) {
                    app.closeTap(shape.name)
                }
            }

            // Starts the recording service with the purpose and string exactly as captured.
            12 -> {
                val it = this.arg0 as Context
                val file = this.arg1 as Purpose
                val f = this.arg2 as String
                RecordingService.start(it, file, f)
            }

            // execute is synchronous, so this must run off the main thread. The status code is
            // reported for every response, and for a 2xx response the body is read line by line
            // until the stream ends.
            13 -> {
                val onStatus = this.arg0 as RealCall
                val result = this.arg1 as (Int) -> Unit
                val scope = this.arg2 as ProducerScope<ChatMessage>
                // use closes the response even if the callback or the read throws.
                onStatus.execute().use { r ->
                    result(r.code)
                    if (r.isSuccessful) {
                        val src = r.body?.source()
                        // A missing body gives a null source, so the loop never runs.
                        var line = src?.readUtf8Line()
                        while (line != null) {
                            // only "data:" lines are parsed; every other line is skipped.
                            if (line.startsWith("data:")) {
                                // For example, "data: {...}" becomes "{...}". trySend never
                                // suspends, so a message is not delivered if the channel is full
                                // or closed.
                                val raw = line.removePrefix("data:").trim()
                                // a malformed frame is dropped silently.
                                runCatching { json.decodeFromString(ChatMessage.serializer(), raw) }
                                    .onSuccess { m -> scope.trySend(m) }
                            }
                            line = src?.readUtf8Line()
                        }
                    }
                }
            }

            else -> {
                // Runs the same streaming read as branch 13 for every classId not matched above.
                val onStatus = this.arg0 as RealCall
                val result = this.arg1 as (Int) -> Unit
                val scope = this.arg2 as ProducerScope<ChatMessage>
                // Here too, use closes the response whether or not the read completes.
                onStatus.execute().use { r ->
                    result(r.code)
                    if (r.isSuccessful) {
                        val src = r.body?.source()
                        var line = src?.readUtf8Line()
                        while (line != null) {
                            if (line.startsWith("data:")) {
                                val raw = line.removePrefix("data:").trim()
                                runCatching { json.decodeFromString(ChatMessage.serializer(), raw) }
                                    .onSuccess { m -> scope.trySend(m) }
                            }
                            line = src?.readUtf8Line()
                        }
                    }
                }
            }
        }
    }
}
