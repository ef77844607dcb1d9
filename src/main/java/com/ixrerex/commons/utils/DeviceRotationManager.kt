package com.ixrerex.commons.utils

import android.content.Context

object DeviceRotationManager {
    /** A tablet's smaller screen side is at least 600 dp. */
    fun isTabletDevice(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600
}

object ScreenUtil {
    /** Density-independent pixels to pixels; without a context one dp is one pixel. */
    fun dpToPx(context: Context?, dp: Int) = (dp * (context?.resources?.displayMetrics?.density ?: 1f) + 0.5f).toInt()
}
