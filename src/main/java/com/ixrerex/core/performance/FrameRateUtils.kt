package com.ixrerex.core.performance

object FrameRateUtils {
    /** Frames per [unitsPerSecond] (e.g. 1e9 for ns) from the gaps between frames; 0 without any. */
    fun getFrameRateFromSample(frameTimings: List<Long>, unitsPerSecond: Long): Long {
        val total = frameTimings.sum()
        // E.g. 4 gaps summing 200_000_000 ns at 1e9 per second give 4 * 1e9 / 2e8 = 20; integer
        // division drops any fraction.
        return if (total <= 0L) 0L else frameTimings.size * unitsPerSecond / total
    }

    /** True when [frameRate] reaches [threshold]. */
    fun checkThresholdForFrameRate(frameRate: Long, threshold: Long) = frameRate >= threshold
}
