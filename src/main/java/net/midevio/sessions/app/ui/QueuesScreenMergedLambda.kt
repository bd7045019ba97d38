package net.midevio.sessions.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.midevio.sessions.core.QueuePool

// A board cell: the slot card at the cell's full width.
@Composable
internal fun QueuesBoardCell(
    card: @Composable (QueuePool, Modifier) -> Unit,
    pool: QueuePool,
) {
    // The card receives fillMaxWidth, so it spans the whole board cell whatever width the board
    // gives it.
    card(pool, Modifier.fillMaxWidth())
}

// Drag handler for the swipe: consumes the change and moves the offset by the drag amount.
internal fun swipeDragHandler(
    scope: CoroutineScope,
    offset: Animatable<Float, AnimationVector1D>,
): (PointerInputChange, Float) -> Unit = { change, dragAmount ->
    change.consume()
    scope.launch { offset.snapTo(offset.value + dragAmount) }
}

// First run: an explanation, then a card to make a new key and one to use an existing key.
@Composable
internal fun QueuesScreenMergedLambda(
    onMake: () -> Unit,
    onJoin: () -> Unit,
) {
    Para("Sessions lets you see the work Robin has shared with you. To get in you need your own key: it proves who you are, without a password.")
    // The make and use cards hand onMake and onJoin to their own action composables.
    RecoverCard("NEW HERE?", "firstrun-make-card") { FirstRunMakeAction(onMake) }
    RecoverCard("ALREADY HAVE A KEY?", "firstrun-use-card") { FirstRunUseAction(onJoin) }
}

// Enabled only once the user has confirmed writing the words down.
@Composable
internal fun FirstRunWrittenButton(
    onWritten: () -> Unit,
    written: MutableState<Boolean>,
) {
    // Reading written.value here makes the button recompose and become enabled as soon as the
    // state flips to true.
    RecoverButton(
        "I'VE WRITTEN THEM DOWN", "firstrun-written",
        enabled = written.value, onClick = onWritten,
    )
}
