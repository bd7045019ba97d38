package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** List item showing the navigation keys; they are enabled while a session is selected. */
internal fun navKeysItem(
	showNav: Boolean,
	selectedSession: State<String?>,
): @Composable LazyItemScope.() -> Unit = {
	NavKeys(showNav, selectedSession.value != null)
}

/** Signing screen content; keeps showing the last pattern while the screen animates out. */
internal fun signScreenContent(
	host: Boolean,
	adHocPattern: MutableState<String?>,
): @Composable AnimatedVisibilityScope.() -> Unit = {
	PlatformBackHandler(
		onBack = { adHocPattern.value = null },
	)
	var name by remember { mutableStateOf("") }
	name = adHocPattern.value ?: name
	SignScreen(name, host, { adHocPattern.value = null })
}
