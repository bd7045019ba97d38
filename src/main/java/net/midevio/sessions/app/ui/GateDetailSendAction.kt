package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate

/**
 * Send action of the gate detail. Variants 0 and 1 send the gate with [payload] as text;
 * variant 2 is the photo review send, which first shows the prompt when the gate has images.
 */
internal class GateDetailSendAction(
	private val flag: Boolean,
	private val scope: CoroutineScope,
	private val shownState: MutableState<Boolean>,
	private val inputState: MutableState<*>,
	private val viewModel: SessionsViewModel,
	private val gate: Gate,
	private val payload: Any?,
	private val onDone: () -> Unit,
	private val resultState: MutableState<*>,
	private val variant: Int,
) : () -> Unit {
	/**
	 * This constructor always builds variant 2 and passes reviewState through as payload.
	 */
	constructor(gate: Gate, shownState: MutableState<Boolean>, flag: Boolean, scope: CoroutineScope, inputState: MutableState<*>, resultState: MutableState<*>, viewModel: SessionsViewModel, onDone: () -> Unit, reviewState: MutableState<*>) : this(flag, scope, shownState, inputState, viewModel, gate, reviewState, onDone, resultState, 2)

	override fun invoke() {
		when (variant) {
			0, 1 -> {
				// Variants 0 and 1 require payload to be a String; any other value fails the cast.
				gateDetailSend(flag, scope, shownState, inputState, viewModel, gate, payload as String, onDone, resultState, false)
			}
			else -> {
				// When the gate has images, the first call only raises the prompt and the next
				// call sends. Without images it sends at once.
				if (gate.images.isNotEmpty() && !shownState.value) {
					shownState.value = true
				} else {
					photoReviewDetailSend(flag, scope, inputState, resultState, viewModel, gate, onDone, payload as MutableState<*>, true)
				}
			}
		}
	}
}
