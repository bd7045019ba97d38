/*
 * Acts as a zero-argument callback that holds back a send until a prompt has been raised, using
 * promptShown as its only state, which it sets but never clears.
 */
package net.midevio.sessions.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.midevio.sessions.app.SessionsViewModel
import net.midevio.sessions.core.Gate

/**
 * Confirmed send of the gate detail: gates that are not actions show the prompt first.
 */
internal class GateDetailConfirmAction(
	private val gate: Gate,
	private val promptShown: MutableState<Boolean>,
	private val flag: Boolean,
	private val scope: CoroutineScope,
	private val shownState: MutableState<Boolean>,
	private val inputState: MutableState<*>,
	private val viewModel: SessionsViewModel,
	private val message: String,
	private val onDone: () -> Unit,
	private val resultState: MutableState<*>,
) : () -> Unit {
	override fun invoke() {
		// Action gates send at once, while a non-action gate's first call only sets promptShown
		// and sends on a later call while it stays true.
		if (!gate.isAction && !promptShown.value) {
			promptShown.value = true
		} else {
			// Passes true as the last argument, where GateDetailSendAction's text variants pass
			// false.
			gateDetailSend(flag, scope, shownState, inputState, viewModel, gate, message, onDone, resultState, true)
		}
	}
}
