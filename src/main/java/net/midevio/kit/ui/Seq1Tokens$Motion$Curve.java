/*
 * Provides the standard easing curve, a cubic Bézier with control points (0.4, 0) and (0.2, 1), as
 * a shared constant.
 */
package net.midevio.kit.ui;

import androidx.compose.animation.core.CubicBezierEasing;

public abstract class Seq1Tokens$Motion$Curve {
    public static final CubicBezierEasing Standard = new CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f);

    static {
        new CubicBezierEasing(0.0f, 0.0f, 1.0f, 1.0f);
    }

    public Seq1Tokens$Motion$Curve() {
    }
}
