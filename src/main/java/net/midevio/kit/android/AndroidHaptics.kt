package net.midevio.kit.android

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Vibration through the platform's vibrator: a predefined effect, or a one-shot pulse before API 29. */
object AndroidHaptics {
    /** The default vibrator, or null when the device has none. */
    fun vibrator(ctx: Context): Vibrator? {
        val v = if (Build.VERSION.SDK_INT >= 31) ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
        return v?.takeIf { it.hasVibrator() }
    }

    /** Plays [effect] (VibrationEffect.EFFECT_*); without it, a pulse of [ms] at amplitude [amp]. */
    fun predefined(ctx: Context, effect: Int, ms: Long, amp: Int) {
        val v = vibrator(ctx) ?: return
        v.vibrate(
            if (Build.VERSION.SDK_INT >= 29) VibrationEffect.createPredefined(effect)
            else VibrationEffect.createOneShot(ms, amp)
        )
    }
}
