package com.jallelor.sdk.pipeline

import com.jallelor.sdk.camera.Frame
import com.jallelor.sdk.canny.CannyState
import com.jallelor.sdk.events.EventRecord
import com.jallelor.sdk.gpa.SensorSample

internal sealed class CameraAction {
    object CameraOpened : CameraAction()
    data class FlashingState(val on: Boolean) : CameraAction()
}

internal sealed class EncoderAction {
    /** [flashIndex] is the index of the flash the frame was taken under (the next one, for canny frames). */
    data class EncodeFrame(val frame: Frame, val isCanny: Boolean, val flashIndex: Int) : EncoderAction()
}

internal sealed class StreamerAction {
    data class Record(val event: EventRecord) : StreamerAction()
    data class Sensors(val sample: SensorSample) : StreamerAction()
}

/**
 * stage is ANALYSIS_STAGE for every camera frame, or a capture stage from CAPTURE_STAGE up.
 */
internal data class ScannerEvent(val frameIndex: Int, val stage: Int, val faceFound: Boolean)

/**
 * It implements the uistate interface, which is what lets handleGpaAction match these subclasses.
 */
internal sealed class GpaViewAction : com.jallelor.sdk.uistate.GpaViewAction {
    /** The flashing screen. */
    object ViewCanny : GpaViewAction()
    /** The preview screen, while the face is placed. */
    object ViewIdle : GpaViewAction()
    data class ViewLightingUpdate(val level: Double) : GpaViewAction()
    /** [flashState] is the mean colour of the face. */
    data class ViewFlashState(val flashState: Int) : GpaViewAction(), com.jallelor.sdk.uistate.GpaViewAction.ViewFlashState
}

internal sealed class GpaViewEvent {
    /**
     * Sent by UiViewModel.startFlashing().
     */
    object Start : GpaViewEvent()
}

internal data class GpaViewFlash(
    val color: Int,
    val progress: Float,
    val estimatedDurationMillis: Long,
    val fadeOutIfNeeded: Boolean
)

/**
 * handleGpaState reads only this field.
 */
internal data class GpaViewState(val cannyState: CannyState)
