/*
 * Holds a camera's size and frame rate, and each captured frame.
 */
package com.jallelor.sdk.camera

import android.graphics.Bitmap

internal class CameraInfo(val width: Int, val height: Int, val fps: Int)

internal class Frame(val index: Int, val timestampMs: Long, val bitmap: Bitmap)
