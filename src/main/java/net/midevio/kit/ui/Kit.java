package net.midevio.kit.ui;

import androidx.compose.ui.geometry.RoundRect;

import net.midevio.sessions.app.SessionsApp;

public abstract class Kit {

    /**
     * Volatile, so a thread that reads this sees the latest assignment without locking.
     */
    public static volatile SessionsApp current;

    /** Builds a round rect with the same packed corner radius on all four corners. */
    public static final RoundRect RoundRect_gG7oq9Y(float left, float top, float right, float bottom, long cornerRadius) {
        // cornerRadius holds x's float bits in the high 32 bits and y's in the low 32.
        float radiusX = Float.intBitsToFloat((int) (cornerRadius >> 32));
        float radiusY = Float.intBitsToFloat((int) (cornerRadius & 4294967295L));
        long radius = ((long) Float.floatToRawIntBits(radiusX) << 32) | (Float.floatToRawIntBits(radiusY) & 4294967295L);
        // One packed radius is applied to all four corners.
        return new RoundRect(left, top, right, bottom, radius, radius, radius, radius);
    }

    /** True when every corner has the same circular radius. */
    public static final boolean isSimple(RoundRect roundRect) {
        long radius = roundRect.topLeftCornerRadius;
        // Compares raw bits, so 0.0 and -0.0 count as different radii.
        return (radius >>> 32) == (radius & 4294967295L) && radius == roundRect.topRightCornerRadius && radius == roundRect.bottomRightCornerRadius && radius == roundRect.bottomLeftCornerRadius;
    }
}
