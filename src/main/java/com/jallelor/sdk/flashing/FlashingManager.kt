package com.jallelor.sdk.flashing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal data class Flash(val color: Int)

/**
 * Runs the claim's flashes in order. Each flash is shown, then, once the renderer has drawn it and
 * the camera has exposed a frame under it, one frame is requested; the flash ends after its duration.
 */
internal class FlashingManager(
    private val steps: List<Int>,
    private val durations: List<Int>,
    private val listener: FlashingListener
) {
    interface FlashingListener {
        fun onFlash(step: Int, flash: Flash, estimatedDurationMillis: Int)
        fun onFlashRequested()
        fun onFlashDone()
    }

    private val scope = CoroutineScope(Dispatchers.Default)
    private var run: Job? = null
    @Volatile private var next = 0

    fun nextFlashIndex() = next

    /** The flashes are timed from the frame rates, so the first update starts them. */
    @Synchronized
    fun updateFps(cameraFps: Float, rendererFps: Float) {
        // Only the first call starts the flashes; later rates are ignored.
        if (run != null) return
        // One renderer frame plus one camera frame in ms, rates below 1 counted as 1: 50 and 25
        // fps give 20 + 40 = 60.
        val settle = (1000 / rendererFps.coerceAtLeast(1f) + 1000 / cameraFps.coerceAtLeast(1f)).toLong()
        run = scope.launch {
            steps.forEachIndexed { i, color ->
                listener.onFlash(i + 1, Flash(color), durations[i])
                delay(settle)
                listener.onFlashRequested()
                // Never shorter than settle, so a flash can overrun: duration 100 with settle 60
                // lasts 120 in all.
                delay((durations[i] - settle).coerceAtLeast(settle))
                // Set only once a flash ends, so during flash i nextFlashIndex() returns i.
                next = i + 1
                listener.onFlashDone()
            }
        }
    }

    /**
     * A cancelled scope runs nothing more, so a later first updateFps starts no flashes.
     */
    fun stop() = scope.cancel()
}
