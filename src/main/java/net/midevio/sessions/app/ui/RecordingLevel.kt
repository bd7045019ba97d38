package net.midevio.sessions.app.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.StateFlow

/** The microphone's input level (0..1) as it changes, for the recording meters. */
@Composable
fun StateFlow<Float>.collectAsLevel(): Float = collectAsStateWithLifecycle().value
