package net.midevio.sessions.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.midevio.kit.ui.Seq1
import net.midevio.sessions.app.voice.FabPhase
import net.midevio.sessions.app.voice.LaunchController
import net.midevio.sessions.app.voice.Recorder
import net.midevio.sessions.app.voice.VoiceActions

/**
 * Launch button: a tap launches a default session, a hold dictates. While recording the
 * button pulses with the input level; while a session launches a rocket flies inside it and
 * a ring spins around it; afterwards it shows whether the launch succeeded.
 */

data class Star(val x: Float, val y: Float, val size: Float, val a: Float, val colorIdx: Int)

// Fixed distribution of faint specks drifting behind the rocket.
val Stars = listOf(
    Star(-0.85f, 0.05f, 3.5f, 0.55f, 1), Star(-0.45f, 0.55f, 2.0f, 0.40f, 2),
    Star(-0.15f, 0.30f, 4.5f, 0.60f, 1), Star(0.20f, 0.80f, 2.5f, 0.45f, 2),
    Star(0.50f, 0.15f, 3.0f, 0.50f, 1), Star(0.80f, 0.65f, 2.0f, 0.40f, 2)
)

// Rocket body glyph, built once on first use.
val RocketBody by lazy {
    PathParser().parsePathString("M6 2 C9 4 9 7 9 10 L9 18 L3 18 L3 10 C3 7 3 4 6 2 Z").toPath()
}

@Composable
fun LaunchFab(
    modifier: Modifier,
    compact: Boolean,
) {
    val phase by VoiceActions.fabPhase.collectAsStateWithLifecycle()
    // True while the button is in record mode.
    val recordMode by LaunchController.recordMode.collectAsStateWithLifecycle()
    val level = Recorder.level.collectAsLevel()

    val recording = phase == FabPhase.RECORDING
    val working = phase == FabPhase.WORKING

    // Arming eases in over 350 ms. All other phases use 75 ms so the scale keeps up with the
    // level.
    val fabScale by animateFloatAsState(
        targetValue =
            when (phase) {
                // The target follows the input level. For example, level 0.5 gives 1.12.
                FabPhase.RECORDING -> 1.06f + 0.12f * level
                FabPhase.ARMING -> 1.04f
                else -> 1f
            },
        animationSpec = tween(if (phase == FabPhase.ARMING) 350 else 75),
        label = "fabScale",
    )

    // Record-mode checks come first, so their wording wins over the phase wording.
    val label =
        when {
            recordMode && recording -> "Recording — tap to stop"
            recordMode -> "Hold to record"
            recording -> "Recording — tap to stop and launch session"
            phase == FabPhase.ARMING -> "Keep holding to dictate — release now to launch the default session"
            working -> "Transcribing and launching session"
            phase == FabPhase.DONE -> "Session launched"
            phase == FabPhase.ERROR -> "Launch failed"
            else -> "Tap to launch a default session — hold to dictate"
        }

    Box(
        modifier =
            modifier
                .navigationBarsPadding()
                .padding(if (compact) PaddingValues(start = 0.dp, bottom = 8.dp) else PaddingValues(16.dp))
                .size(56.dp)
                .semantics(properties = remember(label) { { contentDescription = label } })
                .pointerInput(Unit) {
                    // Press on the first down and follow the pointer until it lifts. If the
                    // gesture was consumed along the way, arming is cancelled instead of releasing.
                    awaitEachGesture {
                        awaitFirstDown()
                        // The press is registered on the first down, before any movement is seen.
                        LaunchController.press()

                        var consumedHold = false
                        while (true) {
                            // Events are read in the Final pass, so a parent that consumed the
                            // change earlier (a scroll, for example) is already visible here. The
                            // loop stays while the first pointer is pressed and ends when it lifts
                            // or the event has no changes.
                            val event = awaitPointerEvent(PointerEventPass.Final)
                            val change = event.changes.firstOrNull()
                            if (change != null) {
                                if (change.isConsumed) consumedHold = true
                                if (change.pressed) continue
                            }
                            break
                        }
                        // A consumed gesture never calls release, so nothing launches. Arming is
                        // cancelled only if it is still pending, and an active recording is left
                        // running.
                        if (consumedHold) {
                            LaunchController.held = false
                            if (VoiceActions.fabPhase.value == FabPhase.ARMING) {
                                LaunchController.armJob?.cancel()
                                VoiceActions.fabPhase.value = FabPhase.IDLE
                            }
                            LaunchController.holdStartedRecording = false
                        } else {
                            LaunchController.release(false)
                        }
                    }
                },
        contentAlignment = Alignment.Center,
    ) {
        // The halo grows with the level. At level 1 it is scaled 1.45 with alpha 0.75.
        if (recording) {
            Box(
                Modifier
                    .size(56.dp)
                    .scale(1f + level * 0.45f)
                    .alpha(0.25f + 0.5f * level)
                    .background(Color(0x40F87171), CircleShape),
            )
        }

        // Dividing Dp by an Int scales it. While recording, level 0 gives 4.5 dp and level 1 gives
        // 10 dp; otherwise the elevation is a fixed 5 dp.
        val shadowElevation = if (recording) (18 + level * 22).dp / 4 else 10.dp / 2
        val shadowColor = if (recording) Seq1.Red400 else Color.Black
        val edge =
            when (phase) {
                FabPhase.ARMING -> Seq1.Teal.copy(alpha = 0.6f)
                FabPhase.RECORDING -> Seq1.Red400.copy(alpha = 0.6f)
                else -> Seq1.Teal.copy(alpha = 0.4f)
            }

        Box(
            Modifier
                .size(56.dp)
                .scale(fabScale)
                .shadow(shadowElevation, CircleShape, ambientColor = shadowColor, spotColor = shadowColor)
                .background(Seq1.Stone900, CircleShape)
                .border(1.dp, edge, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Working is checked first, so the rocket in flight replaces every other icon while a
            // session launches.
            when {
                working -> RocketInFlight()
                phase == FabPhase.DONE -> Icon(Ic.Check, null, Modifier.size(20.dp), tint = Seq1.Teal)
                phase == FabPhase.ERROR -> Icon(Ic.X, null, Modifier.size(20.dp), tint = Seq1.Red400)
                recording -> Icon(Ic.Mic, null, Modifier.size(20.dp), tint = Seq1.Red400)
                recordMode ->
                    // Record mode: a small teal dot in place of the rocket.
                    Box(Modifier.size(16.dp).background(Seq1.Teal.copy(alpha = 0.8f), CircleShape))
                else -> Icon(Ic.Rocket, null, Modifier.size(20.dp), tint = Seq1.Teal.copy(alpha = 0.8f))
            }
        }

        if (working) {
            // Comet tail: a fading strip clockwise along the ring around the
            // (never-rotating) button.
            val inf =
                rememberInfiniteTransition(label = "spin")
                    .animateFloat(0f, 360f, infiniteRepeatable(tween(3000, easing = LinearEasing)), label = "d").value
            val ring = Modifier.size(62.dp)
            Canvas(
                modifier = if (inf != 0f) ring.graphicsLayer(rotationZ = inf) else ring,
            ) {
                // The 2 px inset keeps the 2.5 px stroke, which reaches 1.25 px outward, inside
                // the canvas.
                val r = size.minDimension / 2 - 2f
                val trail = 230f
                // Sweep gradient stops are fractions of a full turn measured from 3 o'clock, not
                // from the arc's start. The arc runs from 12 o'clock through 230° to 140°, so only
                // its 12-to-3 o'clock stretch lands past the 0.6 stop and shows teal, brightening
                // toward 3 o'clock.
                drawArc(
                    brush =
                        Brush.sweepGradient(
                            0f to Color.Transparent,
                            0.6f to Color.Transparent,
                            1f to Seq1.Teal,
                        ),
                    startAngle = -90f,
                    sweepAngle = trail,
                    useCenter = false,
                    topLeft = Offset(size.width / 2 - r, size.height / 2 - r),
                    size = androidx.compose.ui.geometry.Size(2 * r, 2 * r),
                    style = Stroke(2.5f, cap = StrokeCap.Round),
                )
            }
        }
    }
}

/**
 * Rocket shown while a session launches: stars drift past behind it and its flame flickers.
 */
@Composable
fun RocketInFlight() {
    val infinite = rememberInfiniteTransition(label = "flight")
    val p by infinite.animateFloat(
        0f,
        1f,
        infiniteRepeatable(
            tween(
                2100,
                easing = LinearEasing,
            ),
        ),
        label = "stars",
    )
    // Flicker sources for the flame; their periods differ so the shape doesn't repeat in step.
    val flameWhip by infinite.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(130, easing = LinearEasing), RepeatMode.Reverse),
        label = "flame",
    )
    val flameWing by infinite.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(310, easing = LinearEasing), RepeatMode.Reverse),
        label = "flameSlow",
    )
    val tremble by infinite.animateFloat(
        -1f,
        1f,
        infiniteRepeatable(tween(90, easing = LinearEasing), RepeatMode.Reverse),
        label = "tremble",
    )
    val tipTremble by infinite.animateFloat(
        -1f,
        1f,
        infiniteRepeatable(tween(170, easing = LinearEasing), RepeatMode.Reverse),
        label = "tipWave",
    )
    // Stars clipped to the circle so they never punch past the button border.
    Box(Modifier.size(56.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
        val passages = Stars
        Canvas(Modifier.size(56.dp)) {
            // Each star falls through the button at its own offset.
            for (s in passages) {
                // s.x between -0.85 and 0.8 keeps stars within about 0.43 of the width either side
                // of center.
                val px = center.x + s.x * 0.5f * size.width
                // p + s.y is never negative, so the modulo wraps each star from bottom back to
                // top. Each star crosses once per 2100 ms. For example, p 0.5 with s.y 0.8 gives
                // 0.3 of the height.
                val py = ((p + s.y) % 1f) * size.height
                val palColor = if (s.colorIdx == 1) Color.White else Seq1.Teal
                drawCircle(palColor, radius = s.size, center = Offset(px, py), alpha = s.a)
            }
        }
        Canvas(Modifier.size(56.dp)) {
            // Drawn in the rocket glyph's 24-unit grid: an outer flame, a hotter core, then the body.
            val wob = tremble * 0.6f + tipTremble * 0.4f
            // The pivot at zero maps the grid's origin to the canvas's top-left corner. On a 56 dp
            // canvas, one grid unit is 56/24 dp.
            scale(size.minDimension / 24f, pivot = Offset.Zero) {
                // Flames are drawn before the body so the body covers their heads. The outer flame
                // is radius 3 with length 6 to 9, and the core is radius 1.6 with length 3.5 to
                // 5.5.
                drawPath(flamePath(3f, 6f + 3f * flameWhip, wob), color = Seq1.Red400.copy(alpha = 0.85f))
                drawPath(flamePath(1.6f, 3.5f + 2f * flameWing, wob * 0.5f), color = Color(0xFFFECACA))
                // The body shakes sideways by at most 0.3 grid units, independently of the flame
                // sway.
                translate(left = tremble * 0.3f) {
                    drawPath(RocketBody, color = Color.White)
                }
            }
        }
    }
}

// Flame in the 24-unit grid, trailing from the nozzle at (6, 18) along the lower-left diagonal.
private fun flamePath(head: Float, reach: Float, sway: Float): Path {
    // A drop: round head on the nozzle, tail pointing away from it.
    fun drop(path: AndroidPath, radius: Float, length: Float, wobble: Float) {
        // 0.7071 is cos 45°, which projects length onto the down-left diagonal. With length 6 and
        // no wobble, the tip is at (1.76, 22.24).
        val along = 0.7071f * length
        val drift = 0.7071f * wobble
        val tipX = 6f - along + drift
        val tipY = along + 18f + drift
        // Start and end are the two ends of a diameter across the diagonal. With radius 3, edge is
        // 2.12, so start is (8.12, 20.12) and end is (3.88, 15.88).
        val edge = 0.7071f * radius
        val startX = edge + 6f
        val startY = edge + 18f
        val endX = 6f - edge
        val endY = 18f - edge
        path.moveTo(startX, startY)
        // Control points are pulled 45% of the way toward the tail so the sides taper instead of
        // bulging near the head.
        val pull = along * 0.45f
        val bulge = 0.3f * length
        val pinch = radius * 0.25f
        val side = (bulge + pinch) * 0.7071f
        path.cubicTo(startX - pull, startY + pull, tipX + side, (pinch - bulge) * 0.7071f + tipY, tipX, tipY)
        path.cubicTo((bulge - pinch) * 0.7071f + tipX, tipY - side, endX - pull, endY + pull, endX, endY)
        // Starting at 225° and sweeping 180° runs from the end point back to the start, over the
        // side facing away from the tail. This closes the head as a half circle on the nozzle.
        path.arcTo(Rect(6f - radius, 18f - radius, radius + 6f, radius + 18f), 225f, 180f, false)
        path.close()
    }

    val path = AndroidPath()
    drop(path, head, reach, sway)
    return path
}
