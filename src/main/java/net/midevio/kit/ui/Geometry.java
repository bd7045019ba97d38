package net.midevio.kit.ui;

import java.util.List;

/**
 * The grid's column and row edges in px, published by its layout for its draw.
 */
public final class Geometry {
    public List<Float> colX;
    public List<Float> rowY;
}
