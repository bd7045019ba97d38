package net.midevio.kit.android

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** The device's vibrator, for the app's haptics. */
object AndroidHaptics {
    /** The default vibrator, or null when the device has none. */
    fun vibrator(ctx: Context): Vibrator? {
        val v = if (Build.VERSION.SDK_INT >= 31) {
            ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Vibrator::class.java)
        }
        return v?.takeIf { it.hasVibrator() }
    }

    /**
     * Plays the predefined [effect]; where the device can't tell that it supports it, a one-shot
     * of [ms] at [amplitude] (1..255) stands in.
     */
    fun predefined(ctx: Context, effect: Int, ms: Long, amplitude: Int) {
        val v = vibrator(ctx) ?: return
        val supported = Build.VERSION.SDK_INT >= 30 &&
            v.areAllEffectsSupported(effect) == Vibrator.VIBRATION_EFFECT_SUPPORT_YES
        v.vibrate(
            if (supported) VibrationEffect.createPredefined(effect)
            else VibrationEffect.createOneShot(ms, amplitude),
        )
    }
}
