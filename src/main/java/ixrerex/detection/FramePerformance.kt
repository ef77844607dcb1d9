package ixrerex.detection

/**
 * Frame rates seen over a period; all 0 when none was sampled.
 */
data class FramePerformance(val average: Double = 0.0, val min: Long = 0, val max: Long = 0)
