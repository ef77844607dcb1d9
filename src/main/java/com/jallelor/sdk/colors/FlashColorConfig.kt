package com.jallelor.sdk.colors

import com.jallelor.sdk.canny.CannyState
import com.jallelor.sdk.face.model.Pose
import kotlin.math.abs

internal class FlashColorConfig(val red: Int, val green: Int, val blue: Int) {
    /** A flash lights the face evenly only when it faces the screen: a turned head is misaligned. */
    fun cannyStateFor(pose: Pose): CannyState? =
        if (abs(pose.yaw) > MAX_ANGLE || abs(pose.pitch) > MAX_ANGLE) CannyState.MISALIGNED else null

    /**
     * In degrees, against absolute yaw and pitch; exactly 15 is still aligned, 15.1 is not.
     */
    private companion object { const val MAX_ANGLE = 15f }
}
