/*
 * Measures the mean colour and brightness of the face box, or of the whole frame when there is no
 * face, and sorts the lighting into a CannyState. analyze keeps its latest values in last, which
 * getLevel, getFlashState and getDebugInfo read. After stop, analyze returns null.
 */
package com.jallelor.sdk.pipeline

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.jallelor.sdk.canny.CannyState
import com.jallelor.sdk.canny.FlashingResult
import com.jallelor.sdk.events.LightingValues
import com.jallelor.sdk.face.model.FaceFeature
import kotlin.math.abs

/** Judges the light on the face from the frame's pixels. */
internal class LightingDetector {
    @Volatile private var last: LightingValues? = null
    @Volatile private var stopped = false

    fun analyze(bitmap: Bitmap, face: FaceFeature?): FlashingResult? {
        val box = face?.box ?: Rect(0, 0, bitmap.width, bitmap.height)
        val w = box.width()
        val h = box.height()
        // An empty box gives no result, which also keeps the later division by the pixel count
        // from being a division by zero.
        if (stopped || w <= 0 || h <= 0) return null
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, box.left, box.top, w, h)
        var r = 0.0; var g = 0.0; var b = 0.0; var left = 0.0; var right = 0.0
        px.forEachIndexed { i, c ->
            r += Color.red(c); g += Color.green(c); b += Color.blue(c)
            val luma = luma(Color.red(c).toDouble(), Color.green(c).toDouble(), Color.blue(c).toDouble())
            // Columns left of the middle add to left; for odd widths the middle column goes to
            // right, e.g. w = 5 puts columns 0 and 1 left.
            if (i % w < w / 2) left += luma else right += luma
        }
        val n = px.size * 255.0
        val values = LightingValues(luma(r, g, b) / n, r / n, g / n, b / n)
        last = values
        val state = when {
            face == null -> CannyState.NO_FACE
            values.luma < DARK -> CannyState.TOO_DARK
            values.luma > BRIGHT -> CannyState.TOO_BRIGHT
            // Dividing by n/2 turns the sums into each half's mean luma (exactly so for even
            // widths), so UNEVEN means the halves' means differ by more than 0.15 on the 0..1
            // scale.
            abs(left - right) / (n / 2) > UNEVEN -> CannyState.UNEVEN
            else -> CannyState.GOOD
        }
        return FlashingResult(state, values)
    }

    fun getLevel() = last?.luma ?: 0.0

    fun getFlashState() = last?.let { Color.rgb((it.red * 255).toInt(), (it.green * 255).toInt(), (it.blue * 255).toInt()) } ?: Color.BLACK

    fun getDebugInfo() = last?.let { "luma %.3f rgb %.3f %.3f %.3f".format(it.luma, it.red, it.green, it.blue) }

    fun getDetectorInfo() = "lighting-1 dark<$DARK bright>$BRIGHT uneven>$UNEVEN"

    fun stop() { stopped = true }

    private fun luma(r: Double, g: Double, b: Double) = 0.299 * r + 0.587 * g + 0.114 * b

    private companion object {
        const val DARK = 0.2
        const val BRIGHT = 0.85
        const val UNEVEN = 0.15
    }
}
