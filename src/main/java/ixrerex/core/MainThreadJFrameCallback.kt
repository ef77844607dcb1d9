/*
 * A JFrameCallback named "f1" whose scheduleNext posts this callback to the current thread's
 * Choreographer, so it runs on the next display frame.
 */
package ixrerex.core

import android.view.Choreographer
import com.ixrerex.core.performance.JDisplayListener

class MainThreadJFrameCallback(
    samplingTimeInNs: Long,
    jDisplayListener: JDisplayListener
) : JFrameCallback(samplingTimeInNs, jDisplayListener) {

    override fun getName(): String = "f1"

    override fun scheduleNext() {
        Choreographer.getInstance().postFrameCallback(this)
    }
}
