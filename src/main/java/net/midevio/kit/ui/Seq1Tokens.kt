package net.midevio.kit.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * The seq1 design tokens: palette, radii, strokes, elevation, motion, text sizes and component
 * measures. Colours are [Color]s, sizes [androidx.compose.ui.unit.Dp]s and text measures
 * [TextUnit]s. (The `Seq1Tokens$X$Y.java` files beside this one are the same tokens in decompiled
 * form, with raw long/float fields; they stay out of the build.)
 */
object Seq1Tokens {
    object Colour {
        /** Palette tokens, each assigned once. */
        object Seq1 {
            val Stone900 = Color(0xFF1C1917)
            val Stone800 = Color(0xFF292524)
            val Stone950 = Color(0xFF0C0A09)
            val Stone300 = Color(0xFFD6D3D1)
            val Stone400 = Color(0xFFA8A29E)
            val LockBg = Color(0xFF1A1015)
            val Display = Color(0xFFF0E6C8)
            val Teal = Color(0xFF40E0D0)
            val WaveTeal = Color(0xFF2DD4BF)
            val Amber500 = Color(0xFFF59E0B)
            val Amber400 = Color(0xFFFBBF24)
            val Amber300 = Color(0xFFFCD34D)
            val Violet500 = Color(0xFF8B5CF6)
            val Violet400 = Color(0xFFA78BFA)
            val Pink400 = Color(0xFFF472B6)
            val Orange400 = Color(0xFFFB923C)
            val Blue500 = Color(0xFF3B82F6)
            val Red500 = Color(0xFFEF4444)
            val Red400 = Color(0xFFF87171)
            val Red300 = Color(0xFFFCA5A5)
            val Green400 = Color(0xFF4ADE80)
            val Haiku = Color(0xFF6EE7B7)
            val Sonnet = Color(0xFF7DD3FC)
            val Opus = Color(0xFFC4B5FD)
            val Fable = Color(0xFFFDA4AF)
            val TermBg = Color(0xFF1E1E2E)
            val TermText = Color(0xFFE8DCC4)
            val TermKeyBar = Color(0xFF1C1C2E)
            val TermComposer = Color(0xFF1A1A2E)
            val Lilac = Color(0xFFCBA6F7)
            val TermError = Color(0xFFF38BA8)
            val VintageFace = Color(0xFFE8E3C7)
            val VintageInk = Color(0xFF1A1A1A)
            val SessionsMuted = Color(0xFFA89885)
            val WordmarkGlow = Color(0x99F0E6C8)
            val HeaderGlow = Color(0x66F0E6C8)
            val LockFail = Color(0xFF4287F5)
        }
    }

    object Radius {
        // Rounded is 4 and Vintage is 5.
        val Rounded = 4.dp
        val Vintage = 5.dp
        val Md = 6.dp
    }

    object Stroke {
        val Hairline = 1.dp
    }

    object Elevation {
        val Button = 3.dp
    }

    object Motion {
        object Curve {
            /** A single shared easing instance (the standard fast-out, slow-in curve). */
            val Standard = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f)
        }
    }

    object Text {
        object Size {
            // Each S name matches its sp value, S11 being 11sp. Xs is 12sp.
            val Xs = 12.sp
            val S11 = 11.sp
            val S10 = 10.sp
            val S9 = 9.sp
        }

        object Line {
            val Terminal = 14.3.sp
        }

        object Track {
            /**
             * Em scales with font size: at 12sp, Wide is 0.3sp and X25 is 3sp.
             */
            val Wide = 0.025.em
            val Widest = 0.1.em
            val X2 = 0.2.em
            val X25 = 0.25.em
        }
    }

    object Component {
        object Lamp {
            val Size = 6.dp
        }

        object ModelBadge {
            val PadX = 4.dp
            val PadY = 1.dp
            val Border = 1.dp
        }

        object Qr {
            val Pad = 14.dp
        }

        object VintageButton {
            val PadX = 20.dp
            val PadY = 14.dp
            val Bevel = 4.dp
            /**
             * BevelPressed (2) is half of Bevel (4), and PressOffset is 1.
             */
            val BevelPressed = 2.dp
            val PressOffset = 1.dp
        }
    }
}

/** Letter-spacing steps for the mono labels, from [Seq1Tokens.Text.Track]. */
object Track {
    val wide: TextUnit = Seq1Tokens.Text.Track.Wide
    val widest: TextUnit = Seq1Tokens.Text.Track.Widest
    val x2: TextUnit = Seq1Tokens.Text.Track.X2
    val x25: TextUnit = Seq1Tokens.Text.Track.X25
}
