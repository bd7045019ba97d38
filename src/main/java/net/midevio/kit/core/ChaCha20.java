/*
 * Three unrelated static helpers: an in-place quarter round over four int array slots, a
 * little-endian int read, and packing a drag position into one long.
 */
package net.midevio.kit.core;

import android.view.DragEvent;

import androidx.compose.ui.draganddrop.DragAndDropEvent;
import androidx.compose.ui.draganddrop.DragAndDrop_androidKt;

public abstract class ChaCha20 {
    /**
     * Each addition wraps modulo 2^32, as Java int arithmetic does, and the four rotations run 16,
     * 12, 8, then 7 bits.
     */
    public static final void block$qr(int indexA, int indexB, int indexC, int indexD, int[] working) {
        working[indexA] = working[indexA] + working[indexB];
        working[indexD] = Integer.rotateLeft(working[indexD] ^ working[indexA], 16);
        working[indexC] = working[indexC] + working[indexD];
        working[indexB] = Integer.rotateLeft(working[indexB] ^ working[indexC], 12);
        working[indexA] = working[indexA] + working[indexB];
        working[indexD] = Integer.rotateLeft(working[indexD] ^ working[indexA], 8);
        working[indexC] = working[indexC] + working[indexD];
        working[indexB] = Integer.rotateLeft(working[indexB] ^ working[indexC], 7);
    }

    public static final long getPositionInRoot(DragAndDropEvent positionInRoot) {
        DragEvent dragEvent = DragAndDrop_androidKt.toAndroidDragEvent(positionInRoot);
        float x = dragEvent.getX();
        float y = dragEvent.getY();
        float[] fArr = {x, y};
        // The raw bits of x fill the high 32 bits; masking y stops its sign from spreading into
        // them, so y = -1.0f adds only 0xBF800000 to the low half.
        return (((long) Float.floatToRawIntBits(fArr[0])) << 32) | (Float.floatToRawIntBits(fArr[1]) & 4294967295L);
    }

    public static int le(int start, byte[] buffer) {
        // Masking each byte with 255 undoes sign extension; bytes 01 02 03 04 from start give
        // 0x04030201.
        return (buffer[start] & 255) | ((buffer[start + 1] & 255) << 8) | ((buffer[start + 2] & 255) << 16) | ((buffer[start + 3] & 255) << 24);
    }
}
