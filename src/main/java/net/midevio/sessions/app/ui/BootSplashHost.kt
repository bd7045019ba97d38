/*
 * Lays the boot splash over the app's content and removes it when its animation reports done.
 * BootSplashHost keeps a saved flag so a recreated activity does not replay the splash. BootSplash
 * owns the elapsed time and the fading flag: runBootSplashAnimation advances them, the wordmark is
 * given the time state, and the fade reads the flag.
 */
package net.midevio.sessions.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import net.midevio.kit.ui.Poppins
import net.midevio.kit.ui.Seq1

/**
 * Shows the boot splash over [content] once per activity (a rotation keeps it gone): the wordmark animation runs
 * (runBootSplashAnimation), then the splash fades out and only [content] stays.
 */
@Composable
fun BootSplashHost(content: @Composable () -> Unit) {
    // rememberSaveable keeps this flag across a rotation, so the splash stays gone once it has
    // finished.
    val done = rememberSaveable { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        // The content is composed first, underneath the splash, so it is already in place when the
        // splash fades out.
        content()
        if (!done.value) {
            BootSplash { done.value = true }
        }
    }
}

@Composable
private fun BootSplash(onDone: () -> Unit) {
    val elapsedMs = remember { mutableFloatStateOf(0f) }
    val fading = remember { mutableStateOf(false) }
    // The animation starts once per entry into composition and drives elapsedMs and fading until
    // it calls onDone.
    LaunchedEffect(Unit) { runBootSplashAnimation(onDone, elapsedMs, fading) }
    // Setting fading animates the alpha to zero over 600 ms; the splash is removed only when
    // onDone sets the host's flag.
    val alpha by animateFloatAsState(if (fading.value) 0f else 1f, tween(600), label = "splash")
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // The wordmark is given the elapsedMs state rather than a value, so it is rebuilt only when
    // the density or the measurer changes.
    val wordmark = remember(density, measurer) {
        BootSplashWordmark(density, measurer, TextStyle(color = Seq1.Display, fontFamily = Poppins, fontWeight = FontWeight.SemiBold), Seq1.Display, elapsedMs)
    }
    BoxWithConstraints(
        Modifier.fillMaxSize().testTag("boot-splash").graphicsLayer { this.alpha = alpha }.background(Seq1.LockBg),
        contentAlignment = Alignment.Center,
    ) { wordmark(this) }
}
