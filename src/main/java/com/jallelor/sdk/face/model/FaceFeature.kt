package com.jallelor.sdk.face.model

import android.graphics.Rect

/** Angles in degrees; 0, 0 faces the screen. */
internal data class Pose(val yaw: Float, val pitch: Float)

/**
 * box is in bitmap pixels: LightingDetector reads the face's pixels straight through it.
 */
internal data class FaceFeature(val box: Rect, val pose: Pose?)
