/*
 * Draws small status indicators and badges, and supplies endlessly repeating alpha animations.
 * Lamp turns its flags into one drawing mode: a halo behind the lamp, then a body drawn inside an
 * alpha layer. It can borrow pulseAlpha to blink. ModelBadge draws text only when Seq1 yields a
 * colour for the model. Each pulse function creates its own infinite transition, so it must be
 * called during composition, and every caller animates on its own.
 */
package net.midevio.kit.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween

/**
 * Shared rounded shape; ModelBadge uses it to outline its border.
 */
val R4 = RoundedCornerShape(Seq1Tokens.Radius.Rounded)
private val modelBadgeTokens = Seq1Tokens.Component.ModelBadge
/**
 * One easing curve for all three pulse animations, so their motion matches.
 */
private val Ease = Seq1Tokens.Motion.Curve.Standard

/** Small status lamp in [color]: filled, a hairline ring or a gradient body; round unless [square]. */
@Composable
fun Lamp(
    color: Color,
    alpha: Float = 1f,
    ring: Boolean = false,
    square: Boolean = false,
    label: String? = null,
    glow: Boolean = false,
    // A dark lamp is unlit: a hairline ring. A persistent one keeps its halo even then; a steady
    // one has none; a blinking one pulses its alpha.
    dark: Boolean = false,
    persistent: Boolean = false,
    steady: Boolean = false,
    blinking: Boolean = false,
) {
    // A dark lamp is always drawn as a ring, whatever value ring was passed.
    val ring = ring || dark
    // Blinking scales the caller's alpha by the pulse, so with defaults an alpha of 0.8 swings
    // between 0.8 and 0.4.
    val alpha = if (blinking) alpha * pulseAlpha() else alpha
    val base = Modifier
        .size(Seq1Tokens.Component.Lamp.Size)
        .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier)
    Box(
        modifier = base
            .drawBehind {
                // A faint colour halo, 2.6x the lamp radius, behind plain (non-ring, non-glow) lamps.
                if ((!ring && !glow && !steady) || persistent) {
                    // The halo is drawn when the lamp is none of ring, glow or steady, or whenever
                    // it is persistent. For example, r0 = 4 px gives haloR = 10.4 px, which
                    // spreads beyond the lamp's own bounds.
                    val r0 = minOf(size.width, size.height) / 2f
                    val haloR = r0 * 2.6f
                    // This draw runs before the alpha layer, so the halo fades only through this
                    // 0.32 factor, not twice.
                    val haloColor = color.copy(alpha = alpha * 0.32f)
                    drawCircle(
                        brush = Brush.radialGradient(
                            colorStops = arrayOf(0f to haloColor, 1f to Color.Transparent),
                            center = center, radius = haloR,
                        ),
                        radius = haloR, center = center,
                    )
                }
            }
            .alpha(alpha)
            .drawWithContent {
                // Everything drawn here sits inside the alpha layer, so alpha fades the body and
                // the ring alike.
                val r = size.minDimension / 2f
                // Branches are checked in order: ring wins over glow, and glow wins over square.
                when {
                    ring -> {
                        val strokePx = Seq1Tokens.Stroke.Hairline.toPx()
                        // The circle's radius is inset by half the stroke so the hairline stays
                        // inside the box; the square ring is stroked along the box edge instead.
                        if (square) drawRect(
                            color = color,
                            style = Stroke(width = strokePx),
                        )
                        else drawCircle(
                            color = color, radius = r - strokePx / 2f,
                            style = Stroke(width = strokePx),
                        )
                    }
                    // These fixed body alphas replace the colour's own alpha; only the layer alpha
                    // still scales them.
                    glow -> {
                        // Radial gradient body (30% alpha centre → 16% edge).
                        val body = Brush.radialGradient(
                            colorStops = arrayOf(
                                0f to color.copy(alpha = 0.30f),
                                1f to color.copy(alpha = 0.16f),
                            ),
                            center = center, radius = r,
                        )
                        // drawCircle without a radius fills the circle inscribed in the box.
                        if (square) drawRect(brush = body) else drawCircle(brush = body)
                    }
                    square -> drawRect(color)
                    else -> drawCircle(color)
                }
            },
    )
}

/** Bordered uppercase badge in the model's colour; draws nothing when no colour is known. */
@Composable
fun ModelBadge(model: String) {
    // Returning here means neither the Text nor its border is emitted.
    val c = Seq1.modelColour(model) ?: return
    Text(
        text = model.uppercase(),
        style = mono(8, FontWeight.Bold, Track.widest),
        color = c,
        modifier = Modifier
            .border(modelBadgeTokens.Border, c.copy(alpha = 0.30f), R4)
            .padding(horizontal = modelBadgeTokens.PadX, vertical = modelBadgeTokens.PadY),
    )
}

/** Login pulse alpha, 0.35 ↔ 0.85 on the shared ease with 3 s half-cycles. */
@Composable
fun loginPulse(): Float {
    // Rises from 0.35 to 0.85 over 3000 ms, then falls back over 3000 ms, a 6 s full cycle.
    val t = rememberInfiniteTransition(label = "login")
    return t.animateFloat(
        initialValue = 0.35f, targetValue = 0.85f,
        animationSpec = infiniteRepeatable(tween(3000, easing = Ease), repeatMode = RepeatMode.Reverse),
        label = "a",
    ).value
}

/**
 * Generic alpha pulse between 1.0 and [targetAlpha]; each half-cycle lasts
 * [durationMs] / 2 (the full cycle may also be named [period]).
 */
@Composable
fun pulseAlpha(durationMs: Int = 2000, targetAlpha: Float = 0.5f, period: Int = durationMs): Float {
    // The half-cycle comes from period, so with defaults 2000 gives 1000 ms from 1.0 down to 0.5,
    // then 1000 ms back.
    val t = rememberInfiniteTransition(label = "pulse")
    return t.animateFloat(
        initialValue = 1f, targetValue = targetAlpha,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = period / 2, easing = Ease,
            ),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "a",
    ).value
}

/** Slow breathing alpha, 0.35 ↔ 0.90 with 1.2 s half-cycles. */
@Composable
fun warmBreathe(): Float {
    // Rises from 0.35 to 0.9 over 1200 ms and falls back, a 2.4 s full cycle, much faster than
    // loginPulse's 6 s.
    val t = rememberInfiniteTransition(label = "breathe")
    return t.animateFloat(
        initialValue = 0.35f, targetValue = 0.9f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = Ease),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "a",
    ).value
}
