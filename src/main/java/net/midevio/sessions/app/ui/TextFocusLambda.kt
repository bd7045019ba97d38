package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged

// Keeps the process-wide focus count in step with this field's focus state.
@Composable
internal fun textFocusLambda(flag: FocusFlag): Modifier = Modifier.onFocusChanged { f ->
    if (f.isFocused != flag.on) {
        // The flag guard keeps repeated events with unchanged focus from counting twice.
        flag.on = f.isFocused
        val delta = if (f.isFocused) 1 else -1
        // Clamped at zero so the shared count never goes negative.
        synchronized(NoPreview) { NoPreview.focused = (NoPreview.focused + delta).coerceAtLeast(0) }
    }
}

// Releases any focus this pane still counts when it leaves the composition.
@Composable
internal fun TextPaneOnDispose(flag: FocusFlag) = DisposableEffect(Unit) {
    // Decrements only while this pane still counts as focused, so a pane that already lost focus
    // is not subtracted again.
    onDispose { if (flag.on) { flag.on = false; synchronized(NoPreview) { NoPreview.focused = (NoPreview.focused - 1).coerceAtLeast(0) } } }
}
