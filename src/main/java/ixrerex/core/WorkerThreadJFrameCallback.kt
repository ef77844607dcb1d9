/*
 * A JFrameCallback named "f2" whose scheduleNext does nothing, so it never posts itself to a
 * Choreographer.
 */
package ixrerex.core

import com.ixrerex.core.performance.JDisplayListener

class WorkerThreadJFrameCallback(
    samplingTimeInNs: Long,
    jDisplayListener: JDisplayListener
) : JFrameCallback(samplingTimeInNs, jDisplayListener) {

    override fun getName(): String = "f2"

    override fun scheduleNext() { // do nothing
    }
}
