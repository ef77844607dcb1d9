/*
 * Drives one capture session over a flow of camera frames. start marks the session running and
 * collects frames on the controller's own scope. Each frame goes first to the subclass's onFrame,
 * then to processFrameStage at the analysis stage. That stage runs face detection, publishes any
 * face and a ScannerEvent, and hands the frame back through onFrameAnalyzed. At the capture stage,
 * a frame with a face becomes the selfie instead. stop marks the status stopped, lets the subclass
 * release its parts, then cancels every coroutine launched here.
 */
package com.jallelor.sdk.gpa

import android.content.Context
import android.graphics.Bitmap
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.camera.Frame
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.pipeline.FaceDetector
import com.jallelor.sdk.pipeline.ScannerEvent
import com.jallelor.sdk.pipeline.StreamerAction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Runs a session over the camera's frames; the subclass says what each frame does. */
@Suppress("UNUSED_PARAMETER")
internal abstract class ControllerBase(
    context: Context,
    cameraInfo: CameraInfo,
    claimResponse: ClaimResponse,
    private val faceDetector: FaceDetector,
    displayOrientation: StateFlow<Orientation?>,
    private val scannerEvents: MutableSharedFlow<ScannerEvent>,
    streamerActions: MutableSharedFlow<StreamerAction>,
    private val faceFeatureFlow: MutableSharedFlow<FaceFeature>,
    private val selfieBitmap: MutableStateFlow<Bitmap?>,
    dispatcher: CoroutineDispatcher
) : CoroutineScope {
    /**
     * A supervisor job, so one failing child coroutine does not cancel its siblings; cancelling it
     * in stop ends them all.
     */
    val job = SupervisorJob()
    override val coroutineContext = dispatcher + job
    val sessionStatus = SessionStatus()

    abstract fun doStop()
    abstract fun getMaxFlashes(): Int
    abstract suspend fun onFrame(frame: Frame)
    abstract suspend fun onFrameAnalyzed(frame: Frame, bitmap: Bitmap, faceFeatureResult: FaceFeature?)

    /** Each frame goes to the session, then through face and lighting analysis. */
    fun start(frames: Flow<Frame>) {
        sessionStatus.start()
        // Frames are handled one at a time: the next is collected only after onFrame and the
        // analysis stage have both returned.
        launch { frames.collect { onFrame(it); processFrameStage(it, ANALYSIS_STAGE) } }
    }

    /** Below [CAPTURE_STAGE] a frame is analysed for lighting; at it, a frame with a face is the selfie. */
    suspend fun processFrameStage(frame: Frame, stage: Int) {
        val face = faceDetector.detect(frame.bitmap)
        face?.let { faceFeatureFlow.emit(it) }
        // Emitted for every frame, with or without a face, so listeners see each frame index and
        // stage.
        scannerEvents.emit(ScannerEvent(frame.index, stage, face != null))
        if (stage < CAPTURE_STAGE) onFrameAnalyzed(frame, frame.bitmap, face)
        else if (face != null) selfieBitmap.value = frame.bitmap
    }

    fun stop() {
        sessionStatus.stop()
        doStop()
        // Cancelled last, so doStop runs while the session's coroutines are still live.
        job.cancel()
    }

    class SessionStatus {
        private enum class Phase { CREATED, RUNNING, FLASHING, STOPPED }
        @Volatile private var phase = Phase.CREATED
        @Volatile var token: String? = null
            private set

        fun setToken(token: String) { this.token = token }
        fun start() { phase = Phase.RUNNING }
        fun startFlashing() { phase = Phase.FLASHING }
        fun stop() { phase = Phase.STOPPED }
        /**
         * FLASHING counts as running, so only CREATED and STOPPED report false.
         */
        fun isRunning() = phase == Phase.RUNNING || phase == Phase.FLASHING
    }

    companion object {
        const val ANALYSIS_STAGE = 1
        const val CAPTURE_STAGE = 4
    }
}
