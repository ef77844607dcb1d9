package com.ixrerex.core.performance

/**
 * Told the frame rate each sampling period measured.
 */
interface JDisplayListener {
    /**
     * callbackName names the source of the sample; the rate keeps its fraction as a Double.
     */
    fun onFrameRate(callbackName: String, framesPerSecond: Double)
}
