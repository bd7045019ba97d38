package net.midevio.kit.ui;

import java.util.List;

/**
 * Raw lists: element types go unchecked, so every reader must cast.
 */
public final class Geometry {
    public List colX;
    public List rowY;
}
