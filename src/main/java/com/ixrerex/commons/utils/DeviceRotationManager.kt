package com.ixrerex.commons.utils

import android.content.Context

object DeviceRotationManager {
    /** A tablet's smaller screen side is at least 600 dp. */
    fun isTabletDevice(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600
}

object ScreenUtil {
    fun dpToPx(context: Context, dp: Int) = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
