package androidx.compose.ui.graphics.drawscope

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.BlendModeColorFilter
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.MenuHostHelper
import net.midevio.kit.ui.getCenter_uvyYCjk

/**
 * Scope in which drawing operations take place. It extends [Density] so that Dp and Sp
 * values can be converted to the floating point pixels used for sizes and positions.
 */
interface DrawScope : Density {
    /**
     * Draw arc with its topLeft position, size, startAngle and sweepAngle
     */
    fun drawArc_yD3GUKo(
        color: Long,
        startAngle: Float,
        sweepAngle: Float,
        topLeft: Long,
        size: Long,
        style: Stroke
    )

    /**
     * Draw circle with its center position, radius and color
     */
    fun drawCircle_VaOC9Bg(
        color: Long,
        radius: Float = Size.getMinDimension_impl(getSize_NH_jbRc()) / 2.0f,
        center: Long = this.getCenter_F1C5BW0(),
        style: DrawStyle = Fill
    )

    /**
     * Draw circle with its center position, radius and Brush
     */
    fun drawCircle_V9BoPsw(
        brush: ShaderBrush,
        radius: Float = Size.getMinDimension_impl(getSize_NH_jbRc()) / 2.0f,
        center: Long = this.getCenter_F1C5BW0(),
        style: DrawStyle = Fill
    )

    /**
     * Draw the image in bitmap, copying the region defined by srcOffset and srcSize.
     *
     * @param image Image to be drawn
     * @param srcOffset The top left corner of the image bitmap to begin copying pixel values from
     * @param srcSize The dimensions of the image to be copied
     * @param dstOffset Defaults to the origin (0, 0)
     * @param alpha the alpha value to apply to the image as it is drawn into the target
     * @param colorFilter ColorFilter to apply to the [image] when drawn into the target
     * @param filterQuality Sampling algorithm applied to a scaled image
     */
    fun drawImage_AZ2fEMs(
        image: AndroidImageBitmap,
        srcOffset: Long = 0L,
        srcSize: Long,
        dstOffset: Long = 0L,
        alpha: Float = 1.0f,
        colorFilter: BlendModeColorFilter,
        filterQuality: Int = 1
    )

    /**
     * Draw a line between the two given points.
     *
     * @param color color to draw line
     * @param strokeWidth pixel width of the line
     */
    fun drawLine_NGM6Ib0(
        start: Long,
        end: Long,
        color: Long,
        strokeWidth: Float,
        blendMode: Int = 3
    )

    /**
     * Draws the outline described by the given path using the given brush.
     *
     * @param path path to draw
     * @param brush brush to draw path with
     * @param alpha opacity to render path with
     * @param style stroke or fill style to apply to the path
     * @param blendMode blending algorithm to apply to the path
     */
    fun drawPath_GBMwjPU(
        path: AndroidPath,
        brush: Brush,
        alpha: Float = 1.0f,
        style: DrawStyle = Fill,
        blendMode: Int = 3
    )

    /**
     * Draws the outline described by the given path using the given color.
     *
     * @param path path to draw
     * @param color color to draw path
     * @param style stroke or fill style to apply to the path
     */
    fun drawPath_LG529CI(
        path: AndroidPath,
        color: Long,
        style: DrawStyle
    )

    /**
     * Draw rectangle with its topLeft position, size, color and style
     *
     * @param color color used to draw rectangle.
     * @param topLeft top left offset of start point of rectangle where the top left is 0, 0
     * @param size width and height of rectangle
     * @param style stroke or fill style to apply to the rectangle
     * @param blendMode Blending algorithm to apply
     */
    fun drawRect_n_J9OG0(
        color: Long,
        topLeft: Long = 0L,
        size: Long = offsetSize_PENXr5M(
            this.getSize_NH_jbRc(),
            topLeft
        ),
        style: DrawStyle = Fill,
        blendMode: Int = 3
    )

    /**
     * Draw a rounded rectangle with entirely rounded corners.
     */
    fun drawRoundRect_u_Aw5IA(
        color: Long,
        topLeft: Long,
        size: Long,
        cornerRadius: Long,
        style: DrawStyle = Fill
    )

    /**
     * Draw rectangle with its topLeft position, size, brush and style
     *
     * @param brush brush shader used to fill the rectangle
     * @param topLeft top left offset of start point of rectangle where the top left is 0, 0
     * @param size width and height of rectangle
     * @param alpha opacity of the rect
     * @param style stroke or fill style to apply to the rectangle
     */
    fun LayoutNodeDrawScope.drawRect_AsUm42w(
        brush: Brush,
        topLeft: Long = 0L,
        size: Long = offsetSize_PENXr5M(
            this.canvasDrawScope.getSize_NH_jbRc(),
            topLeft
        ),
        alpha: Float = 1.0F,
        style: DrawStyle = Fill
    ) {
        // Defaults apply before forwarding. size defaults to the canvas size minus topLeft, so a
        // 100x80 canvas with topLeft (10, 10) gives 90x70.
        drawRect_AsUm42w(
            brush,
            topLeft,
            size,
            alpha,
            style
        )
    }

    /**
     * Draw a rounded rectangle with entirely rounded corners.
     *
     * @param brush brush shader used to fill the rectangle
     * @param topLeft top left offset of start point of rectangle where the top left is 0, 0
     * @param size width and height of rectangle
     * @param cornerRadius the radius for all four corners of the rectangle
     * @param style stroke or fill style to apply to the rectangle
     */
    fun LayoutNodeDrawScope.drawRoundRect_ZuiqVtQ(
        brush: Brush,
        topLeft: Long = 0L,
        size: Long = offsetSize_PENXr5M(
            this.canvasDrawScope.getSize_NH_jbRc(),
            topLeft
        ),
        cornerRadius: Long,
        style: DrawStyle = Fill
    ) {
        // This overload takes no alpha, so the rectangle is always drawn at full opacity 1.0.
        drawRoundRect_ZuiqVtQ(
            brush,
            topLeft,
            size,
            cornerRadius,
            1.0F,
            style
        )
    }

    /**
     * Returns the context whose size is used for drawing in this scope
     */
    fun getDrawContext(): MenuHostHelper

    /**
     * Layout direction of the content drawn in this scope.
     */
    fun getLayoutDirection(): LayoutDirection

    /**
     * Size of the current drawing area, packed into a Long.
     */
    fun getSize_NH_jbRc(): Long {
        // Size is read from the draw context on every call, so it follows any change the context
        // reports.
        return this.getDrawContext().getSize_NH_jbRc()
    }

    /**
     * Center of the current drawing area, packed into a Long.
     */
    fun getCenter_F1C5BW0(): Long {
        // Derived from the same draw-context size as getSize_NH_jbRc and recomputed on each call.
        return getCenter_uvyYCjk(this.getDrawContext().getSize_NH_jbRc())
    }

    /**
     * Helpers for packed Long values holding two Float bit patterns, the first dimension in the
     * high 32 bits and the second in the low 32 bits.
     */
    companion object {
        /**
         * Subtracts the packed [offset] from the packed [size] in both dimensions.
         */
        @JvmStatic
        fun offsetSize_PENXr5M(size: Long, offset: Long): Long {
            // Subtracts the first dimensions, taken from the high words.
            val f = Float.fromBits((size shr 32).toInt()) - Float.fromBits((offset shr 32).toInt())
            // Subtracts the second dimensions, taken from the low words.
            val f2 = Float.fromBits((size and 4294967295L).toInt()) - Float.fromBits((offset and 4294967295L).toInt())

            // The mask is needed because toRawBits().toLong() sign-extends, so a negative float
            // would otherwise fill the high word with ones. Example: size 100x50 minus offset
            // 10x20 packs 90x30.
            val result = (f.toRawBits().toLong() shl 32) or
                    (4294967295L and f2.toRawBits().toLong())
            // There is no clamping; an offset larger than the size gives negative dimensions.
            return result
        }
    }
}
