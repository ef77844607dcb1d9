/*
 * Draws the scan overlay on top of the base overlay with two stroke paints: a thick solid outer
 * one and a thin dashed inner one, both in the themed overlay color. calculate sizes both strokes
 * from dp each time the surface and extraction area are worked out. doDraw runs the base drawing
 * first, stops when the overlay is hidden, and otherwise logs whether any corners are held before
 * handing off to drawCorners. Before the first calculate, both paints keep the Paint default
 * stroke width.
 */
package ixrerex.detection

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import com.ixrerex.commons.log.Log
import com.ixrerex.commons.utils.ScreenUtil
import com.ixrerex.core.MobileContext
import com.ixrerex.core.R
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import com.ixrerex.core.overlay.JVisionOverlay

internal class CornerOverlay(context: MobileContext) : JVisionOverlay(context) {
    /** Outer contour paints */
    private val outerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeJoin = Paint.Join.MITER
        // Falls back to white when the style map has no entry for the overlay attribute.
        color = styleMap[R.attr.ixrerex_scanOverlay] ?: Color.WHITE
        style = Paint.Style.STROKE
    }

    /** Inner contour paint */
    private val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeJoin = Paint.Join.MITER
        color = styleMap[R.attr.ixrerex_scanOverlay] ?: Color.WHITE
        style = Paint.Style.STROKE
    }

    private var corners: List<PointF> = listOf()
    private var activePaint = outerPaint

    init {
        // Set once at construction, so it is in place before any calculate or draw call.
        useCenterCrop = true
    }

    private fun drawCorners(canvas: Canvas) {
        // Corners are not drawn.
    }

    override fun doDraw(canvas: Canvas) {
        super.doDraw(canvas)
        // The base overlay has already drawn by this point, so a hidden overlay still gets the
        // base drawing.
        if (visibility.get() != View.VISIBLE) {
            return
        }

        if (corners.isEmpty()) {
            Log.v("No corners detected")
        } else {
            Log.v("Corners detected")
            drawCorners(canvas)
        }
    }

    override fun calculate(surfaceSize: Rect, extractionArea: Rect) {
        super.calculate(surfaceSize, extractionArea)
        outerPaint.apply {
            // 6 dp is converted to pixels for the current screen, so the outer stroke is three
            // times the 2 dp inner stroke.
            strokeWidth = ScreenUtil.dpToPx(mobileContext, 6).toFloat()
            // A miter limit equal to the stroke width keeps sharp joins mitered rather than
            // beveled.
            strokeMiter = strokeWidth
        }
        innerPaint.apply {
            strokeWidth = ScreenUtil.dpToPx(mobileContext, 2).toFloat()
            strokeMiter = strokeWidth
            // Draws 10 px, skips 5 px, and repeats, starting at phase 0.
            pathEffect = DashPathEffect(floatArrayOf(10f, 5f, 10f, 5f), 0f)
        }
    }

    override fun update(extractionUpdate: ExtractionUpdateInterface<*>) {
        // Extraction updates don't change the overlay.
    }
}
