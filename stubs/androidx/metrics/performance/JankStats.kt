package androidx.metrics.performance

import android.view.ViewTreeObserver
import android.view.Window

/*
 * A stand-in for androidx.metrics:metrics-performance (JankStats), which the registry does not
 * serve and which Datadog RUM loads: only the members Datadog calls. Each frame's UI time is the
 * time from the window's pre-draw to its draw; a frame is janky when it takes over twice a 60 Hz
 * frame.
 */
open class FrameData(val frameStartNanos: Long, val frameDurationUiNanos: Long, val isJank: Boolean)

class JankStats private constructor(window: Window, private val listener: OnFrameListener) {
    fun interface OnFrameListener {
        fun onFrame(volatileFrameData: FrameData)
    }

    var isTrackingEnabled = true
    private var frameStart = 0L

    init {
        val observer = window.decorView.viewTreeObserver
        observer.addOnPreDrawListener(ViewTreeObserver.OnPreDrawListener { frameStart = System.nanoTime(); true })
        observer.addOnDrawListener {
            if (isTrackingEnabled && frameStart != 0L) {
                val duration = System.nanoTime() - frameStart
                listener.onFrame(FrameData(frameStart, duration, duration > 2 * FRAME_NANOS))
            }
        }
    }

    companion object {
        /**
         * Fixed at 60 Hz here; the library uses the display's refresh rate.
         */
        private const val FRAME_NANOS = 1_000_000_000L / 60

        fun createAndTrack(window: Window, frameListener: OnFrameListener) = JankStats(window, frameListener)
    }
}
