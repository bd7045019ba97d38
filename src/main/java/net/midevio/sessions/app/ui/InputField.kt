/*
 * Draws a message composer row in which a multi-line text field takes the spare width and optional
 * attach, camera, mic and send controls sit after it. Voice state comes from the Recorder and
 * VoiceActions flows. A draft recording aimed at this session changes the tint, the border, the
 * placeholder and the mic glyph. Hardware keys in the field emit Shortcuts, attach clipboard
 * images or send, and every text edit passes through SendOnEnter.filter before it reaches onText.
 * The field takes focus only when ActiveRegion is wide, the region matches and PaneFocus reports
 * this session.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.KeyboardPresence
import net.midevio.sessions.app.Platform
import net.midevio.sessions.app.Shortcut
import net.midevio.sessions.app.Shortcuts
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.app.voice.Purpose
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.VoiceActions

// The composer's container: border, attach / camera / mic controls, and the send
// arrow.

private val ControlSize = 36f
/**
 * Icon size in dp for each control; the send arrow uses it plus 2 as a font size, giving 20 sp.
 */
private val ControlIcon = 18f
/**
 * The background and the border share this shape so the tint and the outline follow the same 22 dp
 * corners.
 */
private val ComposerShape = RoundedCornerShape(22.dp)

/**
 * The text is controlled, so the field shows only what the caller passes back through onText. The
 * send button stays hidden unless enabled is true, which is not the default.
 */
@Composable
fun InputField(
    session: String, text: String, onText: (String) -> Unit,
    palette: InputPalette, showMic: Boolean,
    send: () -> Unit, region: Region,
    attach: Latch? = null, hasAttachment: Boolean = false, enabled: Boolean = false,
    imeVisible: Boolean = false, sendHint: String = "send message…",
) {
    val active by Recorder.active.collectAsStateWithLifecycle()
    // Wrapping send keeps the SendOnEnter remembered below calling the latest send lambda; a plain
    // capture inside remember would keep the first one for good.
    val key by rememberUpdatedState(send)
    val enter = remember { SendOnEnter { key() } }
    val transcribing by VoiceActions.transcribing.collectAsStateWithLifecycle()
    val dictation by VoiceActions.dictation.collectAsStateWithLifecycle()
    // This is null for recordings with another purpose or another target, so only this session's
    // draft recording affects this composer.
    val draft = active?.takeIf { it.purpose == Purpose.DRAFT && it.target == session }

    // True when the session is in the transcribing collection or dictation equals this session
    // paired with BUSY. It drives the "transcribing…" placeholder and the spinner.
    val working = session in transcribing || dictation == (session to DictatePhase.BUSY)

    // With a hardware keyboard present, focus the field once on entry if this pane is
    // the active one.
    val focus = remember { FocusRequester() }
    // Keyed on session, and called at the moment of each check, so it reflects the current pane
    // focus rather than the focus at composition time.
    val isFocusedPane = remember(session) { { PaneFocus.isFocused(session) } }
    // Runs once when the field enters composition; later changes to region or session do not rerun
    // it. Any exception from requestFocus is swallowed, which leaves focus where it was.
    LaunchedEffect(Unit) {
        if (KeyboardPresence.present.value && ActiveRegion.wide &&
            ActiveRegion.region.value == region && isFocusedPane())
            runCatching { focus.requestFocus() }
    }
    // Focus requests from elsewhere land in this field while this pane holds focus.
    LaunchedEffect(region) {
        // The collector restarts whenever region changes, and each request is checked against the
        // current region.
        PaneFocus.requests.collect {
            if (ActiveRegion.wide && it == region && isFocusedPane())
                // The request runs in a child coroutine of the effect, so collection carries on
                // without waiting for it.
                launch { runCatching { focus.requestFocus() } }
        }
    }

    // Bottom alignment keeps the controls level with the last line as the field grows to six
    // lines. While imeVisible is true, all padding is dropped. Otherwise the end gap is the FAB
    // inset plus 8, so an inset of 56 gives 64 dp.
    Row(
        Modifier
            .fillMaxWidth()
            .then(
                if (imeVisible) Modifier
                else Modifier
                    .navigationBarsPadding()
                    .padding(
                        start = 8.dp, top = 6.dp, bottom = 6.dp,
                        end = (LocalFabInset.current.value + 8f).dp,
                    )
            )
            // A draft recording tints and outlines the whole composer, mic included.
            .background(
                if (draft != null) Seq1.Red500.copy(alpha = 0.06f) else Color.Transparent,
                ComposerShape,
            )
            .border(
                1.dp,
                if (draft != null) Seq1.Red400.copy(alpha = 0.40f) else palette.line,
                ComposerShape,
            ),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(Modifier.weight(1f)) {
            // The soft keyboard shows a Send action for this multi-line field.
            ForceImeAction(ImeAction.Send) {
                // Each edit passes the old and new text to enter.filter; a null result skips
                // onText, so that edit never shows.
                BasicTextField(
                    value = text, onValueChange = { v -> enter.filter(text, v)?.let(onText) },
                    modifier = Modifier
                        .tracksTextFocus()
                        .focusRequester(focus)
                        .fillMaxWidth()
                        /* Hardware keys only: bare arrows move between panes where the
                           caret has no use for them, Ctrl/Cmd+Up/Down extends the panes,
                           Ctrl/Cmd+V attaches a clipboard image, Enter sends and
                           Shift+Enter lets a newline through. */
                        .onPreviewKeyEvent {
                            val ev = it.nativeKeyEvent
                            val key = Key(ev.keyCode)
                            val isCtrl = ev.isCtrlPressed
                            val isMeta = ev.isMetaPressed
                            // Shortcuts apply only to KeyDown from a device reported as
                            // non-virtual, with Alt up. A null device fails the `== false` test
                            // and counts as not hardware.
                            if (it.type == KeyEventType.KeyDown &&
                                ev.device?.isVirtual == false && !ev.isAltPressed
                            ) {
                                val plain = !isCtrl && !isMeta && !ev.isShiftPressed
                                // Left and Right switch panes only while the text is empty, so the
                                // caret still moves through typed text. In CHAT, Up goes to
                                // ToMessages and Down is not mapped. Ctrl/Cmd with Up or Down
                                // gives ExtendPanes with -1 or +1 and passes the Shift state.
                                val command = when {
                                    plain && key == Key.DirectionLeft && text.isEmpty() -> Shortcut.PaneLeft
                                    plain && key == Key.DirectionRight && text.isEmpty() -> Shortcut.PaneRight
                                    plain && key == Key.DirectionUp && '\n' !in text ->
                                        if (region == Region.CHAT) Shortcut.ToMessages else Shortcut.Up
                                    plain && key == Key.DirectionDown && '\n' !in text &&
                                        region != Region.CHAT -> Shortcut.Down
                                    // Ctrl/Cmd + Up/Down, single-line text only.
                                    (isCtrl || isMeta) &&
                                        (key == Key.DirectionUp || key == Key.DirectionDown) &&
                                        '\n' !in text -> Shortcut.ExtendPanes(
                                        if (key == Key.DirectionUp) -1 else 1, ev.isShiftPressed)
                                    else -> null
                                }
                                // Returning true consumes the key, so the field does not also move
                                // the caret.
                                if (command != null) {
                                    Shortcuts.emit(command)
                                    return@onPreviewKeyEvent true
                                }
                            }
                            // Ctrl/Cmd+V with an image on the clipboard attaches it
                            // instead of pasting text.
                            if (attach != null && it.type == KeyEventType.KeyDown &&
                                key == Key.V && (isMeta || isCtrl)
                            ) {
                                // This throws whenever attach is set and Ctrl/Cmd+V is pressed
                                // without a current Platform. This branch does not check for a
                                // hardware device or for Alt.
                                val app = Platform.current
                                    ?: throw IllegalStateException("Platform.install() not called")
                                val file = app.clipboardImage()
                                // With no clipboard image, the check falls through and returns
                                // false, so the field's normal paste runs.
                                if (file != null) { attach.awaiters(listOf(file)); return@onPreviewKeyEvent true }
                            }
                            // Hardware Enter sends; Shift+Enter lets the newline through.
                            if (it.type == KeyEventType.KeyDown &&
                                (key == Key.Enter || key == Key.NumPadEnter)
                            ) {
                                // Only hardware Enter is handled here; the soft keyboard's Send
                                // action goes through keyboardActions instead.
                                if (ev.device?.isVirtual == false) {
                                    if (!ev.isShiftPressed)
                                        { send(); return@onPreviewKeyEvent true }
                                    // Shift+Enter sets allowNewline on the SendOnEnter instance
                                    // and leaves the key unconsumed, so the field receives it.
                                    enter.allowNewline = true
                                }
                            }
                            false
                        },
                    singleLine = false, maxLines = 6,
                    textStyle = mono(10).copy(color = palette.text, lineHeight = 14.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { send() }),
                    cursorBrush = SolidColor(palette.cursor),
                    decorationBox = { inner ->
                        Box(
                            Modifier
                                .heightIn(min = ControlSize.dp)
                                .padding(start = 14.dp, end = if (showMic) 2.dp else 14.dp,
                                         top = 8.dp, bottom = 10.dp),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // The placeholder is shown only while the text is empty. Recording
                            // wins over transcribing, which wins over sendHint. The inner field is
                            // drawn after it, so the caret sits on top.
                            if (text.isEmpty())
                                Text(
                                    when {
                                        draft != null -> "recording…"
                                        working -> "transcribing…"
                                        else -> sendHint
                                    },
                                    style = mono(10), color = palette.placeholder,
                                )
                            inner()
                        }
                    }
                )
            }
        }

        // Attach: disabled, with a pulsing dot, while a pick is pending.
        if (attach != null) {
            // While attach._isOpen is true, the click is disabled and a pulsing dot replaces the
            // icon; otherwise a tap calls attach.lock.
            Box(
                modifier = Modifier.size(ControlSize.dp).clickable(enabled = !attach._isOpen,
                    role = Role.Button, onClickLabel = "Attach file", onClick = attach.lock),
                contentAlignment = Alignment.Center,
            ) {
                if (attach._isOpen)
                    Box(Modifier.size(9.dp)
                        .alpha(net.midevio.kit.ui.pulseAlpha(1000, 0.40f))
                        .background(palette.mic, CircleShape))
                else
                    Icon(Ic.Attach, contentDescription = "Attach file",
                        modifier = Modifier.size(ControlIcon.dp), tint = palette.mic)
            }
        }

        // Camera: only when the caller supplies a capture action.
        if (attach != null && attach.spareList != null)
            // The camera control appears only when attach.spareList is non-null, and it is also
            // disabled while attach._isOpen is true.
            Box(
                modifier = Modifier.size(ControlSize.dp).clickable(enabled = !attach._isOpen,
                    role = Role.Button, onClickLabel = "Take photo", onClick = attach.spareList),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Ic.Camera, contentDescription = "Take photo",
                    modifier = Modifier.size(ControlIcon.dp), tint = palette.mic)
            }

        // Blank text such as "  " with no attachment gives false; the same text with hasAttachment
        // true gives true. Either way the result is false while attach._isOpen is true or enabled
        // is false.
        val sendable = enabled &&
            (text.isNotBlank() || hasAttachment) && (attach == null || !attach._isOpen)

        // Mic: tap to start or stop a draft recording; a spinner while transcribing.
        if (showMic) {
            val recording = draft != null
            val label = if (recording) "Stop recording" else "Tap to record"
            // Remembered per session so the click lambda keeps a stable identity across
            // recompositions.
            val tapMic = remember(session) { { VoiceActions.toggleDraft(session) } }
            Box(
                modifier = Modifier.size(ControlSize.dp).clickable(
                    role = Role.Button, onClickLabel = label, onClick = tapMic,
                ),
                contentAlignment = Alignment.Center,
            ) {
                // Recording takes priority, so the spinner shows only when transcription runs with
                // no draft recording.
                when {
                    recording -> RecordingDot(Recorder.level.collectAsLevel())
                    working -> CircularProgressIndicator(
                        modifier = Modifier.size(16.dp), strokeWidth = 1.5.dp,
                        color = palette.mic, trackColor = Color.Transparent)
                    else -> Icon(Ic.Mic, contentDescription = label,
                        modifier = Modifier.size(ControlIcon.dp), tint = palette.mic)
                }
            }
        }

        // The send button expands in while there is something to send.
        val expand = expandHorizontally(spring(0.72f, 520f)) + fadeIn(tween(120)) +
            scaleIn(spring(0.6f, 520f), 0.015f, TransformOrigin.Center)
        // Collapse uses higher damping and stiffness than expand, and both scale about the centre
        // from 0.015.
        val collapse = shrinkHorizontally(spring(0.9f, 600f)) + fadeOut(tween(90)) +
            scaleOut(tween(110), 0.015f, TransformOrigin.Center)
        AnimatedVisibility(visible = sendable, enter = expand, exit = collapse) {
            // This button calls send directly, while hardware Enter calls it inline and
            // SendOnEnter calls it through the updated-state key.
            SendCircle(send, palette)
        }
    }
}

// Recording indicator: a ring that swells with the input level around a steady dot.
@Composable private fun RecordingDot(level: Float) {
    // The swell eases toward each new level over 75 ms. At a swell of 0.5, the outer ring scales
    // to 1.55 with alpha 0.43, and the inner dot scales to 0.86.
    val swell by animateFloatAsState(level, tween(75), label = "micSwell")
    Box(contentAlignment = Alignment.Center) {
        Box(Modifier.size(16.dp)
            .scale(1f + swell * 1.10f)
            .alpha(0.18f + swell * 0.50f)
            .background(Seq1.Red400, CircleShape))
        Box(Modifier.size(16.dp).scale(0.80f + swell * 0.12f).background(Seq1.Red400, CircleShape))
    }
}

// Round send button with an arrow glyph.
@Composable private fun SendCircle(send: () -> Unit, palette: InputPalette) {
    // A 36 dp circle filled with palette.action; the whole circle is the click target.
    Box(
        modifier = Modifier.size(ControlSize.dp).background(palette.action, CircleShape)
            .clickable(role = Role.Button, onClickLabel = "Send message", onClick = send),
        contentAlignment = Alignment.Center,
    ) {
        Text("→", fontSize = (ControlIcon + 2f).sp, color = palette.onAction)
    }
}
