/*
 * Bundles one sample's integer-keyed readings, per-key counts and first and last millisecond
 * timestamps.
 */
package com.jallelor.sdk.gpa

/**
 * Only sensorData is var; data-class equality and hashCode cover all five fields.
 */
internal data class SensorSample(
    val id: Int,
    val firstTimeStampMs: Long,
    val lastTimeStampMs: Long,
    var sensorData: Map<Int, SensorReading>,
    val sampleCountDebug: Map<Int, Int>
)
