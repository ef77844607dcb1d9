package com.ixrerex.commons.camera

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect
import com.ixrerex.jvision.jvcorejava.swig.ImageSource
import kotlin.math.roundToInt

/**
 * Conversions between camera frames (NV21), RGB images and bitmaps. Rects are in surface
 * coordinates and are scaled to the preview.
 */
object CameraUtils {

    /** The [extractionArea] of an NV21 frame as a bitmap, at most [maxSide] wide and high (-1: any). */
    fun yuv2bitmap(imageSource: ImageSource, previewProperties: PreviewProperties, metaData: Frame.MetaData, extractionArea: Rect, maxSide: Int): Bitmap? {
        // Fits the longer side of the area into maxSide; an 800x400 area with maxSide 400 gives
        // 0.5.
        val scale = if (maxSide > 0) maxSide.toFloat() / maxOf(extractionArea.width(), extractionArea.height()) else 1f
        // Capped at 1, so a small area is never enlarged: maxSide 1000 on that same area still
        // gives 1.
        val rgb = centerCropImageSource(imageSource, previewProperties, metaData, extractionArea, minOf(scale, 1f), Size(-1, -1)) ?: return null
        return rgb2bitmap(rgb, rgb.Width(), rgb.Height(), 0)
    }

    /**
     * The part of an NV21 frame under [bounds] as an RGB image, scaled by [scale] and to at most
     * [maxSize] (-1: any); null when the frame is gone or the part is empty.
     */
    fun centerCropImageSource(imageSource: ImageSource, previewProperties: PreviewProperties, metaData: Frame.MetaData, bounds: Rect, scale: Float, maxSize: Size): ImageSource? {
        val yuv = imageSource.yuv ?: return null
        val w = imageSource.Width()
        val h = imageSource.Height()
        // Surface-to-preview factors; a 1280x720 preview shown on a 1920x1080 surface gives 2/3 on
        // each axis.
        val sx = previewProperties.preview.width.toFloat() / previewProperties.surface.width
        val sy = previewProperties.preview.height.toFloat() / previewProperties.surface.height
        // With those factors, bounds (300, 150, 1500, 900) become (200, 100, 1000, 600) in frame
        // pixels.
        val crop = Rect((bounds.left * sx).toInt(), (bounds.top * sy).toInt(), (bounds.right * sx).toInt(), (bounds.bottom * sy).toInt())
        // intersect clips crop to the frame in place; no overlap means there is nothing to return.
        if (!crop.intersect(0, 0, w, h)) return null
        // The smallest factor wins, so the output keeps the crop's aspect ratio and fits every
        // given limit.
        var f = scale
        if (maxSize.width > 0) f = minOf(f, maxSize.width.toFloat() / crop.width())
        if (maxSize.height > 0) f = minOf(f, maxSize.height.toFloat() / crop.height())
        // At least one pixel per side, however small the factor.
        val ow = maxOf(1, (crop.width() * f).toInt())
        val oh = maxOf(1, (crop.height() * f).toInt())
        val out = IntArray(ow * oh)
        for (y in 0 until oh) for (x in 0 until ow) {
            // Nearest-neighbour sampling; the clamp keeps rounding at the last column inside the
            // crop.
            val px = crop.left + (x / f).toInt().coerceAtMost(crop.width() - 1)
            val py = crop.top + (y / f).toInt().coerceAtMost(crop.height() - 1)
            // NV21 starts with a full-size Y plane of w*h bytes.
            val luma = yuv[py * w + px].toInt() and 0xFF
            // Then one interleaved V,U row for every two image rows, one pair for every two
            // columns; clearing the low bit of px lands on the pair's first byte.
            val uv = w * h + (py / 2) * w + (px and 1.inv())
            // V is the first byte of the pair and U the second, hence the swapped order here.
            out[y * ow + x] = yuvToArgb(luma, yuv[uv + 1].toInt() and 0xFF, yuv[uv].toInt() and 0xFF)
        }
        return ImageSource(ow, oh, rgb = out)
    }

    /** [rect] scaled by [scale] about its centre. */
    fun determineCropRect(rect: Rect, scale: Float): Rect {
        // Takes half the lost size off each side; 200x100 at 0.8 gives dw 20, dh 10 and a 160x80
        // rect. A scale above 1 grows it.
        val dw = (rect.width() * (1 - scale) / 2).toInt()
        val dh = (rect.height() * (1 - scale) / 2).toInt()
        return Rect(rect.left + dw, rect.top + dh, rect.right - dw, rect.bottom - dh)
    }

    /** An RGB image as a [width] x [height] bitmap, turned by [rotation] degrees (0, 90, 180, 270). */
    fun rgb2bitmap(imageSource: ImageSource, width: Int, height: Int, rotation: Int): Bitmap? {
        val rgb = imageSource.rgb ?: return null
        val sw = imageSource.Width()
        val sh = imageSource.Height()
        // For 90 and 270 the upright image is the source with width and height swapped.
        val turned = rotation % 180 != 0
        val out = IntArray(width * height)
        // Nearest-neighbour, so width and height may differ from the source and the bitmap is
        // scaled as well as turned.
        for (y in 0 until height) for (x in 0 until width) {
            // position in the upright image, then back into the source
            val ux = x * (if (turned) sh else sw) / width
            val uy = y * (if (turned) sw else sh) / height
            // For 90, upright column ux comes from source row sh-1-ux.
            val (px, py) = when (rotation % 360) {
                90 -> uy to sh - 1 - ux
                180 -> sw - 1 - ux to sh - 1 - uy
                270 -> sw - 1 - uy to ux
                else -> ux to uy
            }
            out[y * width + x] = rgb[py * sw + px]
        }
        return Bitmap.createBitmap(out, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * The quadrilateral [topLeft]..[bottomLeft] of an RGB image straightened into a bitmap of [size],
     * with [marginX] and [marginY] of the surroundings kept on each side.
     */
    fun dewarp(imageSource: ImageSource, topLeft: PointF, topRight: PointF, bottomRight: PointF, bottomLeft: PointF, marginX: Float, marginY: Float, size: Size): Bitmap {
        val rgb = imageSource.rgb ?: IntArray(0)
        val sw = imageSource.Width()
        val sh = imageSource.Height()
        val r = size.width - marginX
        val b = size.height - marginY
        // Maps output pixels onto the source quad, so every output pixel is looked up once and
        // none is left as a hole. Size 1000x630 with margins 50 and 30 puts the corners at
        // (50,30), (950,30), (950,600), (50,600).
        val h = homography(
            floatArrayOf(marginX, marginY, r, marginY, r, b, marginX, b),
            floatArrayOf(topLeft.x, topLeft.y, topRight.x, topRight.y, bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y)
        )
        val out = IntArray(size.width * size.height)
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Perspective divide; the ninth coefficient is fixed at 1.
            val d = h[6] * x + h[7] * y + 1
            val px = ((h[0] * x + h[1] * y + h[2]) / d).roundToInt()
            val py = ((h[3] * x + h[4] * y + h[5]) / d).roundToInt()
            // Points landing outside the source stay 0, fully transparent in ARGB_8888.
            if (px in 0 until sw && py in 0 until sh) out[y * size.width + x] = rgb[py * sw + px]
        }
        return Bitmap.createBitmap(out, size.width, size.height, Bitmap.Config.ARGB_8888)
    }

    /** The 8 coefficients of the perspective map taking the 4 points [from] to the 4 points [to]. */
    private fun homography(from: FloatArray, to: FloatArray): DoubleArray {
        // Eight equations, two per point pair, for the eight unknowns; column 8 holds the
        // right-hand side.
        val a = Array(8) { DoubleArray(9) }
        for (i in 0 until 4) {
            val x = from[2 * i].toDouble(); val y = from[2 * i + 1].toDouble()
            val u = to[2 * i].toDouble(); val v = to[2 * i + 1].toDouble()
            // u = (h0 x + h1 y + h2) / (h6 x + h7 y + 1) multiplied out; the next row does the
            // same for v.
            a[2 * i] = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y, u)
            a[2 * i + 1] = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y, v)
        }
        for (c in 0 until 8) { // Gauss-Jordan with partial pivoting
            // Partial pivoting: the row with the largest magnitude in this column is swapped in,
            // to keep rounding error small.
            val p = (c until 8).maxByOrNull { kotlin.math.abs(a[it][c]) }!!
            // Swaps rows c and p.
            a[c] = a[p].also { a[p] = a[c] }
            // Clears column c in every other row, so at the end each row holds only its diagonal
            // and right-hand side.
            for (row in 0 until 8) if (row != c) {
                val k = a[row][c] / a[c][c]
                for (col in c..8) a[row][col] -= k * a[c][col]
            }
        }
        // Each unknown is its row's right-hand side over its diagonal.
        return DoubleArray(8) { a[it][8] / a[it][it] }
    }

    /**
     * Fixed-point conversion scaled by 256: the +128 rounds before the shift, each channel is
     * clamped to 0..255, and alpha is always opaque.
     */
    private fun yuvToArgb(y: Int, u: Int, v: Int): Int {
        // Luma is offset by 16 and chroma centred on 128 before the multiply.
        val c = y - 16
        val d = u - 128
        val e = v - 128
        val r = ((298 * c + 409 * e + 128) shr 8).coerceIn(0, 255)
        val g = ((298 * c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
        val bl = ((298 * c + 516 * d + 128) shr 8).coerceIn(0, 255)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or bl
    }
}
