package com.jallelor.sdk.canny

import com.jallelor.sdk.events.LightingValues

/** A pose-dependent state is one a turned head can cause, so the face's pose may override it. */
internal enum class CannyState(val eventName: String, val poseDependent: Boolean = false) {
    /**
     * Only GOOD and UNEVEN are pose-dependent; every other state takes the default false.
     */
    GOOD("lighting_good", true),
    UNEVEN("lighting_uneven", true),
    TOO_DARK("too_dark"),
    TOO_BRIGHT("too_bright"),
    NO_FACE("no_face"),
    MISALIGNED("face_misaligned")
}

internal data class FlashingResult(val cannyState: CannyState, val lightingValues: LightingValues) {
    fun isPoseDependent() = cannyState.poseDependent
}
