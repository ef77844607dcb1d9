package com.ixrerex.commons.utils

import android.content.Context
import kotlin.math.roundToInt

object ScreenUtil {
    /**
     * Density-independent pixels to pixels; without a context one dp is one pixel.
     */
    fun dpToPx(context: Context?, dp: Int): Int =
        (dp * (context?.resources?.displayMetrics?.density ?: 1f)).roundToInt()
}
