package com.jallelor.sdk.gpa

import android.graphics.Color

internal class SessionOptions(val flashing: Flashing = Flashing()) {
    class Flashing(val colors: Colors = Colors())
    /**
     * Defaults are the platform's pure red, green and blue colour ints.
     */
    class Colors(val red: Int = Color.RED, val green: Int = Color.GREEN, val blue: Int = Color.BLUE)
}

/** A motion sensor's mean x, y, z over a sample's window. */
internal data class SensorReading(val x: Float, val y: Float, val z: Float)
