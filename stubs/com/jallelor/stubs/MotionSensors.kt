// A stand-in for the phone's motion sensors: an accelerometer and a gyroscope read at 50 Hz while
// the phone turns at about [turnRate] rad/s.
package com.jallelor.stubs

import android.hardware.Sensor
import java.util.Timer
import kotlin.concurrent.fixedRateTimer
import kotlin.math.sin

class MotionSensors(private val turnRate: Float = 0.05f) {
    private var timer: Timer? = null

    fun start(listener: (type: Int, timestampMs: Long, values: FloatArray) -> Unit) {
        timer = fixedRateTimer(period = 20) {
            val t = System.currentTimeMillis()
            val wobble = sin(t / 100.0).toFloat() * 0.1f
            listener(Sensor.TYPE_ACCELEROMETER, t, floatArrayOf(wobble, 9.81f, 0f))
            listener(Sensor.TYPE_GYROSCOPE, t, floatArrayOf(turnRate * (1 + wobble), turnRate * wobble, 0f))
        }
    }

    fun stop() { timer?.cancel() }
}
