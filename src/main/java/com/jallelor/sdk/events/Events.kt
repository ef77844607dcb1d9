package com.jallelor.sdk.events

/** Mean luma and channels (0..1) of the face, or of the frame when no face is found. */
internal data class LightingValues(val luma: Double, val red: Double, val green: Double, val blue: Double)

/**
 * StreamerAction.Record carries one; its lighting values are on the 0..1 scale.
 */
internal data class EventRecord(
    val lightingValues: LightingValues,
    val timestampMs: Long,
    val name: String,
    val detectorInfo: String
)
