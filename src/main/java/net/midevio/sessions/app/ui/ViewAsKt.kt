package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.midevio.kit.ui.R4
import net.midevio.kit.ui.Seq1
import net.midevio.kit.ui.Track
import net.midevio.kit.ui.mono
import net.midevio.sessions.app.CloseStage
import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.app.voice.DictatePhase
import net.midevio.sessions.core.SessionEntry
import net.midevio.sessions.core.SessionRules

@Composable
fun ActionBar(model: SessionsViewModel,
              entry: SessionEntry, stage: CloseStage?, pane: Pair<String, DictatePhase>?,
              onDictate: (SessionEntry) -> Unit) {
    val divider = Seq1.Display.copy(alpha = 0.08f)
    val chat = SessionRules.isClaudeN(entry.name)
    Row(
        Modifier.padding(top = 12.dp).fillMaxWidth()
            .height(IntrinsicSize.Min).border(1.dp, divider, R4),
        verticalAlignment = Alignment.Top) {
        // isClaudeN sessions get the hold and dictate cells in place of the terminal cell.
        if (chat) ChatHoldCell(model, entry)
        else Cell(Ic.Terminal, "TERM", Seq1.Teal.copy(alpha = 0.6f)) {
            model.openTerminal(entry)
        }
        if (chat) { Div(divider); DictateCell(entry, pane, onDictate) }
        // The divider sits inside the animated block, so it appears and disappears together with
        // its cell.
        AnimatedVisibility(visible = entry.loginUrl != null, enter = expandHorizontally() + fadeIn(), exit = shrinkHorizontally() + fadeOut()) {
            Div(divider)
            LinkCell(entry)
        }
        AnimatedVisibility(visible = entry.rateLimited, enter = expandHorizontally() + fadeIn(), exit = shrinkHorizontally() + fadeOut()) {
            Div(divider)
            SunsetCell(model)
        }
        Div(divider)
        MoshCell(model, entry)
        Div(divider)
        CloseCell(model, entry, stage)
    }
}

@Composable
fun CardTitle(model: SessionsViewModel, entry: SessionEntry,
              displayName: String?) {
    val isH = entry.name.startsWith("heal-")
    val isP = entry.name.startsWith("pasn-")
    val display = when {
        // For example, "heal-db" shows as "healer:db" and "pasn-x1" shows as "pasn:x1".
        isH -> "healer:${entry.name.removePrefix("heal-")}"
        isP -> "pasn:${entry.name.removePrefix("pasn-")}"
        // A blank display name falls back to the raw session name.
        displayName != null -> displayName.ifBlank { entry.name }
        else -> entry.name
    }
    // Healer and pasn sessions cannot be renamed.
    val renamable = !isH && !isP
    // Keyed on the entry name, so edit mode resets when this card shows a different session.
    var editing by remember(entry.name) { mutableStateOf(false) }
    if (editing) {
        // Seeded from displayName, not the shown title. A blank displayName gives an empty draft,
        // not the session name.
        var draft by remember { mutableStateOf(displayName ?: entry.name) }
        val focus = remember { FocusRequester() }
        var focused by remember { mutableStateOf(false) }
        BasicTextField(
            value = draft,
            onValueChange = { draft = it },
            modifier = Modifier.tracksTextFocus().fillMaxWidth()
                .focusRequester(focus)
                .onFocusChanged {
                    // Leaving the field after it had focus commits the name.
                    if (it.isFocused) {
                        // Set the flag on first focus. The callback also reports "unfocused"
                        // before requestFocus takes effect, and without this flag that report
                        // would commit and close the editor at once.
                        focused = true
                    } else if (focused) {
                        model.rename(entry, draft)
                        editing = false
                    }
                }
                .onPreviewKeyEvent {
                    // Escape closes the editor without calling rename, and returning true consumes
                    // the key.
                    if (it.key == Key.Escape) {
                        editing = false
                        true
                    } else false
                },
            textStyle = mono(12, FontWeight.Bold, Track.wide).copy(color = Seq1.Display),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = {
                model.rename(entry, draft)
                editing = false
            }),
            singleLine = true,
            cursorBrush = SolidColor(Seq1.Teal),
        )
        // The editing branch leaves composition when editing ends, so focus is requested once each
        // time edit mode opens.
        LaunchedEffect(Unit) { focus.requestFocus() }
    } else {
        val tint = when {
            isH -> Seq1.Amber400.copy(alpha = 0.8f)
            isP -> Seq1.Violet400.copy(alpha = 0.8f)
            else -> Seq1.Display
        }
        Text(
            display,
            if (renamable) Modifier.clickable { editing = true } else Modifier,
            color = tint,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = mono(12, FontWeight.Bold, Track.wide))
    }
}
