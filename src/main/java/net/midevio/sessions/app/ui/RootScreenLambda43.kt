package net.midevio.sessions.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3
import net.midevio.sessions.app.AppHost

// AnimatedVisibility content for the restore-cosign screen (classId 0) or the principals screen.
internal class RootScreenLambda43(
  private val host: AppHost,
  private val enabled: Boolean,
  private val nav: MutableState<Any?>,
  private val classId: Int
) : Function3<Any?, Any?, Any?, Any?> {
  override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
    (p1 as AnimatedVisibilityScope)
    val composer: Composer = p2 as Composer
    (p3 as Int)
    var remembered: Any?
    when {
      // classId is fixed per instance, so every composition takes the same branch and its two
      // remembered slots stay aligned.
      classId == 0 -> {
        remembered = composer.rememberedValue()
        // The first slot holds the back handler and the second holds the screen callback; swapping
        // the reads would hand each the other's lambda.
        val empty: Any = Composer.Empty
        if (remembered === empty) {
          remembered = ViewAsLambda9(21, nav)
          composer.updateRememberedValue(value = remembered)
        }
        PlatformBackHandler(false, remembered as Function0<Unit>, composer, 0b00110000)
        remembered = composer.rememberedValue()
        if (remembered === empty) {
          remembered = ViewAsLambda9(22, nav)
          composer.updateRememberedValue(value = remembered)
        }
        RestoreCosignScreen(host, enabled, remembered as Function0<Unit>, composer, 0b0000000110000000)
      }
      else -> {
        remembered = composer.rememberedValue()
        val empty: Any = Composer.Empty
        if (remembered === empty) {
          // The ids differ from the other branch, so each screen gets its own back and screen
          // handlers.
          remembered = ViewAsLambda9(2, nav)
          composer.updateRememberedValue(value = remembered)
        }
        PlatformBackHandler(false, remembered as Function0<Unit>, composer, 0b00110000)
        remembered = composer.rememberedValue()
        if (remembered === empty) {
          remembered = ViewAsLambda9(3, nav)
          composer.updateRememberedValue(value = remembered)
        }
        PrincipalsScreen(host, enabled, remembered as Function0<Unit>, composer, 0b0000000110000000)
      }
    }
    return Unit
  }
}
