/*
 * Measures the display's frame rate through Choreographer callbacks. The subclass names the
 * callback and reschedules it, which doFrame does after every frame.
 */
package ixrerex.core

import android.view.Choreographer
import com.ixrerex.core.performance.JDisplayListener

/**
 * Counts frames and tells the listener the frame rate once per sampling period.
 */
abstract class JFrameCallback(
    private val samplingTimeInNs: Long,
    private val jDisplayListener: JDisplayListener
) : Choreographer.FrameCallback {

    private var periodStartNs = -1L
    private var frames = 0

    abstract fun getName(): String

    abstract fun scheduleNext()

    override fun doFrame(frameTimeNanos: Long) {
        if (periodStartNs < 0) {
            periodStartNs = frameTimeNanos
        } else {
            frames++
            val elapsed = frameTimeNanos - periodStartNs
            if (elapsed >= samplingTimeInNs) {
                // The rate is frames over elapsed seconds: 30 frames in 500,000,000 ns gives 60.
                // The first callback only sets the start, so it is not counted.
                jDisplayListener.onFrameRate(getName(), frames * 1e9 / elapsed)
                periodStartNs = frameTimeNanos
                frames = 0
            }
        }
        scheduleNext()
    }
}
