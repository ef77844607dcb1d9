package com.ixrerex.core.overlay

import android.graphics.Canvas
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import com.ixrerex.core.MobileContext
import com.ixrerex.core.R
import com.ixrerex.core.extraction.ExtractionUpdateInterface
import java.util.concurrent.atomic.AtomicInteger

/**
 * What the camera screen draws over the preview; it follows the extraction's updates.
 */
interface Overlay {
    fun calculate(surfaceSize: Rect, extractionArea: Rect)
    fun update(extractionUpdate: ExtractionUpdateInterface<*>)
}

/**
 * The vision overlay: keeps the surface and extraction area, and the host theme's overlay colour.
 */
open class JVisionOverlay(val mobileContext: MobileContext) : Overlay {
    var useCenterCrop = false
    /**
     * Starts as View.VISIBLE; being atomic, it can be read and set from any thread.
     */
    val visibility = AtomicInteger(View.VISIBLE)
    var extractionArea = Rect()
        private set
    /**
     * Resolved once at construction; empty when the theme lacks ixrerex_scanOverlay, so readers
     * must allow the key to be missing.
     */
    val styleMap: Map<Int, Int> = TypedValue().let {
        if (mobileContext.theme.resolveAttribute(R.attr.ixrerex_scanOverlay, it, true)) mapOf(R.attr.ixrerex_scanOverlay to it.data) else emptyMap()
    }

    open fun doDraw(canvas: Canvas) {}

    override fun calculate(surfaceSize: Rect, extractionArea: Rect) {
        // With centre crop the given extraction area is kept; otherwise the whole surface is used.
        this.extractionArea = if (useCenterCrop) extractionArea else surfaceSize
    }

    override fun update(extractionUpdate: ExtractionUpdateInterface<*>) {}
}
