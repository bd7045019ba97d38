/*
 * Bundles several small implementations in one class: a rectangle shape, platform typeface
 * creation for Compose fonts, a wall clock, a Mac factory for Tink and a do-nothing menu callback;
 * the constructor id affects only toString. The companion turns a family name, weight and style
 * into an Android Typeface, and both createDefault and createNamed go through it. The companion
 * also checks a package's signing certificate against the zzm.zza candidates. zzb decides whether
 * all of them or only the first apply, then calls zza, which requires exactly one signature.
 */
package androidx.work.impl

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Typeface
import android.util.Log
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.GenericFontFamily
import androidx.compose.ui.text.font.PlatformTypefaces
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.google.android.datatransport.runtime.time.Clock
import com.google.android.gms.common.zzj
import com.google.android.gms.common.zzk
import com.google.android.gms.common.zzm
import com.google.crypto.tink.subtle.EngineWrapper
import java.security.Provider
import javax.crypto.Mac
import net.midevio.kit.core.Rect_tz77jQw
import okhttp3.RequestBody

// The id selects which of the merged implementations this instance stands for.
open class AutoMigration_14_15(@JvmField val `$r8$classId`: Int) : MenuPresenter.Callback, Shape, PlatformTypefaces, Clock, EngineWrapper {
    /**
     * Menu callbacks do nothing, and a submenu open is never handled here.
     */
    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {}

    override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
        return false
    }

    override fun createOutline(size: Long, layoutDirection: LayoutDirection, density: Density): Outline {
        // Builds the outline from 0L and size alone; layout direction and density are not read.
        return Outline.Rectangle(Rect_tz77jQw(0L, size))
    }

    override fun toString(): String {
        when (`$r8$classId`) {
            // Only id 3 has its own name; every other id uses the default Object text.
            3 -> return "RectangleShape"
            else -> return super.toString()
        }
    }

    override fun createDefault(weight: FontWeight, style: Int): Typeface {
        // Asks for the default family, with no name, in the given weight and style.
        return createAndroidTypefaceUsingTypefaceStyle_RetOiIg(null, weight, style)
    }

    override fun createNamed(family: GenericFontFamily, weight: FontWeight, style: Int): Typeface {
        // Weights are bucketed by hundreds: 150 gives 1 and sans-serif-thin, 500 gives 5 and
        // sans-serif-medium, 700 gives 7 and plain sans-serif, and 900 gives sans-serif-black.
        val i1: Int = weight.weight / 100
        val s: String = if (i1 in 0..1) {
            "sans-serif-thin"
        } else if (2 <= i1 && i1 < 4) {
            "sans-serif-light"
        } else if (i1 == 4) {
            "sans-serif"
        } else if (i1 == 5) {
            "sans-serif-medium"
        } else if (6 <= i1 && i1 < 8) {
            "sans-serif"
        } else if (8 <= i1 && i1 < 11) {
            "sans-serif-black"
        } else {
            "sans-serif"
        }
        var typeface: Typeface? = null
        if (s.length != 0) {
            val typeface1 = createAndroidTypefaceUsingTypefaceStyle_RetOiIg(s, weight, style)
            // Typeface.create falls back to a default face for an unknown family, so a result
            // equal to either default is taken to mean the family is absent.
            if (typeface1 != Typeface.create(Typeface.DEFAULT, RequestBody.getAndroidTypefaceStyle_FO1MlWM(weight, style)) && typeface1 != createAndroidTypefaceUsingTypefaceStyle_RetOiIg(null, weight, style)) {
                typeface = typeface1
            }
        }
        if (typeface == null) {
            // Any rejected candidate ends up as plain sans-serif in the requested style.
            return createAndroidTypefaceUsingTypefaceStyle_RetOiIg("sans-serif", weight, style)
        }
        return typeface
    }

    override fun getInstance(algorithm: String, provider: Provider?): Any {
        if (provider == null) {
            // With no provider, the JCA picks the first installed provider that supports the
            // algorithm; an unknown algorithm throws NoSuchAlgorithmException.
            return Mac.getInstance(algorithm)
        }
        return Mac.getInstance(algorithm, provider)
    }

    override fun getTime(): Long {
        // Returns wall-clock time, which can move backwards if the system clock is changed.
        return System.currentTimeMillis()
    }

    companion object {
        @JvmField
        var zza: AutoMigration_14_15? = null

        @JvmStatic
        fun createAndroidTypefaceUsingTypefaceStyle_RetOiIg(s: String?, weight: FontWeight, i: Int): Typeface {
            // The plain style with Normal weight and no family name short-circuits to the shared
            // default face.
            if (i == 0 && weight == FontWeight.Normal && (s == null || s.length == 0)) {
                return Typeface.DEFAULT
            }
            val androidTypefaceStyle = RequestBody.getAndroidTypefaceStyle_FO1MlWM(weight, i)
            // A null or empty name selects the default family in the computed style; otherwise the
            // named family is requested.
            if (s == null || s.length == 0) {
                return Typeface.defaultFromStyle(androidTypefaceStyle)
            }
            return Typeface.create(s, androidTypefaceStyle)
        }

        // Returns the candidate equal to the package's single signing certificate, if any.
        @JvmStatic
        fun zza(info: PackageInfo, vararg zzjs: zzj): zzj? {
            val signatures: Array<Signature>? = info.signatures
            if (signatures != null) {
                // Any count other than one, zero included, logs the warning and returns null.
                if (signatures.size != 1) {
                    Log.w("GoogleSignatureVerifier", "Package has more than one signature.")
                    return null
                }
                val signature = zzk(info.signatures[0].toByteArray())
                // Candidates are tried in argument order, and the first one whose equals accepts
                // the wrapped certificate bytes wins.
                for (z in zzjs) {
                    if (z.equals(signature)) {
                        return z
                    }
                }
            }
            return null
        }

        // Play Store and Play services that are not system apps are matched against the first known signature only.
        @JvmStatic
        fun zzb(info: PackageInfo?): Boolean {
            val info1: PackageInfo?
            val i: Int
            var flag: Boolean
            if (info != null) {
                // For these two package names, i is 1 only when the application flags intersect
                // mask 0x81; otherwise i is 0. Any other package name also sets i to 1.
                if ("com.android.vending" == info.packageName || "com.google.android.gms" == info.packageName) {
                    val applicationInfo: ApplicationInfo? = info.applicationInfo
                    if (applicationInfo != null && (applicationInfo.flags and 0x81) != 0) i = 1
                    else i = 0
                    info1 = info
                } else {
                    info1 = info
                    i = 1
                }
            } else {
                i = 1
                info1 = null
            }
            // A null info or missing signatures gives false without any comparison.
            if (info != null && info1!!.signatures != null) {
                if (i != 0) flag = zza(info1, *zzm.zza) != null
                else flag = zza(info1, zzm.zza[0]) != null
                return flag
            }
            return false
        }
    }

    fun getSigningSignatures(manager: PackageManager, packageName: String): Array<Signature>? {
        // Throws PackageManager.NameNotFoundException when packageName is not installed; the
        // returned signatures may be null.
        return manager.getPackageInfo(packageName, 64).signatures
    }
}
