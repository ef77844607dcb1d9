/*
 * Runs a flash-based capture session as a two-state machine. While idle, each frame is queued for
 * encoding as a canny frame and lighting analysis drives the view state. The first flash from
 * FlashingManager moves the machine to the active state. From then on, a frame is encoded only
 * when a flash request is pending, and it is then passed to the capture stage. Events go through
 * stateMachine, and GpaTransitionListener turns each side effect back into calls on this session
 * or emissions on its view flows. pendingFlashes links the flashing callbacks to frame handling,
 * and lastCannyResult holds back repeated view updates.
 */
package com.jallelor.sdk.gpa

import android.content.Context
import android.graphics.Bitmap
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.camera.Frame
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.canny.FlashingResult
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.colors.FlashColorConfig
import com.jallelor.sdk.events.EventRecord
import com.jallelor.sdk.events.LightingValues
import com.jallelor.sdk.face.model.FaceFeature
import com.jallelor.sdk.features.FeatureToggle
import com.jallelor.sdk.flashing.Flash
import com.jallelor.sdk.flashing.FlashingManager
import com.jallelor.sdk.pipeline.CameraAction
import com.jallelor.sdk.pipeline.EncoderAction
import com.jallelor.sdk.pipeline.FaceDetector
import com.jallelor.sdk.pipeline.GpaViewAction
import com.jallelor.sdk.pipeline.GpaViewEvent
import com.jallelor.sdk.pipeline.GpaViewFlash
import com.jallelor.sdk.pipeline.GpaViewState
import com.jallelor.sdk.pipeline.LightingDetector
import com.jallelor.sdk.pipeline.ScannerEvent
import com.jallelor.sdk.pipeline.StreamerAction
import com.jallelor.sdk.utils.Doubles
import com.jallelor.sdk.utils.FpsValue
import com.jallelor.sdk.utils.Logger
import com.tinder.StateMachine
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class GpaSession(
    private val context: Context,
    sessionOptions: SessionOptions,
    cameraInfo: CameraInfo,
    claimResponse: ClaimResponse,
    private val lightingDetector: LightingDetector,
    private val faceDetector: FaceDetector,
    private val streamerAction: MutableSharedFlow<StreamerAction>,
    internal val gpaViewState: MutableStateFlow<GpaViewState>,
    private val gpaViewEvents: SharedFlow<GpaViewEvent>,
    private val gpaViewActions: MutableSharedFlow<GpaViewAction>,
    internal val gpaViewFlashWithColor: MutableSharedFlow<GpaViewFlash>,
    private val cameraFPS: StateFlow<FpsValue>,
    private val rendererFPS: StateFlow<FpsValue>,
    private val cameraActions: MutableSharedFlow<CameraAction>,
    private val frameCount: MutableStateFlow<Int>,
    displayOrientation: StateFlow<Orientation?>,
    scannerEvents: MutableSharedFlow<ScannerEvent>,
    private val encoderActions: MutableSharedFlow<EncoderAction>,
    streamerActions: MutableSharedFlow<StreamerAction>,
    selfieBitmap: MutableStateFlow<Bitmap?>,
    private val lightingDetectorDebug: MutableSharedFlow<String>,
    faceFeatureFlow: MutableSharedFlow<FaceFeature>,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : ControllerBase(
    context,
    cameraInfo,
    claimResponse,
    faceDetector,
    displayOrientation,
    scannerEvents,
    streamerActions,
    faceFeatureFlow,
    selfieBitmap,
    defaultDispatcher
) {

    private val featureToggle = FeatureToggle(context)
    /**
     * Counts flash requests not yet matched by an encoded flashing frame; onFlashRequested raises
     * it and processFlashingFrame takes one per frame.
     */
    private val pendingFlashes = AtomicInteger(0)
    /**
     * Divisor for flash progress and the value reported by getMaxFlashes; for example, step 3
     * gives progress 3 / 4 = 0.75.
     */
    private val flashingSteps = 4
    /**
     * Last result sent to the view; onFrameAnalyzed drops results with the same canny state, and
     * runFlashing logs its lighting values.
     */
    private var lastCannyResult: FlashingResult? = null
    /**
     * Last lighting level sent to the view, compared with each new level within a tolerance of
     * 1e-7.
     */
    private var lastLightingLevel: Double? = null
    private val flashingCallbacks = object : FlashingManager.FlashingListener {
        // Each flash becomes a FlashWithColor event, always with fadeOutIfNeeded set; from
        // IdleState it moves the machine to ActiveState. It is launched so the manager's callback
        // does not wait for the transition.
        override fun onFlash(step: Int, flash: Flash, estimatedDurationMillis: Int) {
            launch {
                stateMachine.transition(
                    Event.FlashWithColor(
                        flash.color,
                        step.toFloat() / flashingSteps,
                        estimatedDurationMillis.toLong(),
                        true
                    )
                )
            }
        }

        override fun onFlashRequested() {
            // Lets exactly one more frame be encoded while in ActiveState.
            pendingFlashes.incrementAndGet()
        }

        override fun onFlashDone() {}
    }
    /**
     * Maps a face pose to a canny state for lighting results that depend on pose.
     */
    private val flashColorConfig =
        FlashColorConfig(
            sessionOptions.flashing.colors.red,
            sessionOptions.flashing.colors.green,
            sessionOptions.flashing.colors.blue
        )
    private lateinit var flashingManager: FlashingManager

    init {
        sessionStatus.setToken(claimResponse.claimToken)
        flashingManager =
            FlashingManager(
                claimResponse.flashSteps,
                claimResponse.flashDurations,
                flashingCallbacks
            )
        // Publishes the manager's next flash index as the starting frame count.
        launch { frameCount.emit(flashingManager.nextFlashIndex()) }
        // Every event on gpaViewEvents, of any type, starts runFlashing; the inner launch keeps
        // collection going while flashing setup suspends.
        launch { gpaViewEvents.collect { launch { runFlashing() } } }
    }

    /**
     * In IdleState, frames become canny frames and canny UI states pass to the view. In
     * ActiveState, frames become flashing frames and only ResetEvent leads back to idle. An event
     * a state does not handle produces an invalid transition, which the listener ignores.
     */
    private val stateMachine =
        StateMachine.create<GpaSession.State, Event, Action> {
            initialState(State.IdleState)
            state<GpaSession.State.IdleState> {
                on<Event.NewFrame> { dontTransition(Action.ProcessCannyFrame(it.frame)) }
                on<Event.NewCannyUI> { dontTransition(Action.SendView(it.gpaViewState)) }
                on<Event.FlashWithColor> { transitionTo(State.ActiveState, Action.FlashWithColor(it)) }
            }
            state<GpaSession.State.ActiveState> {
                on<Event.NewFrame> { dontTransition(Action.ProcessFlashingFrame(it.frame)) }
                on<Event.FlashWithColor> { dontTransition(Action.FlashWithColor(it)) }
                on<Event.ResetEvent> { transitionTo(State.IdleState) }
            }
            // Receives every transition and runs the side effect of valid ones.
            onTransition(GpaTransitionListener(this, this@GpaSession))
        }

    /**
     * Stops flash scheduling first, then the lighting and face detectors.
     */
    override fun doStop() {
        flashingManager.stop()
        lightingDetector.stop()
        faceDetector.stop()
    }

    /**
     * ResetEvent is handled only in ActiveState; from IdleState it is invalid and has no effect.
     */
    private fun resetStateMachine() {
        stateMachine.transition(Event.ResetEvent)
    }

    override fun getMaxFlashes() = flashingSteps

    /**
     * Frames are dropped once the job is no longer active; the current state decides how each
     * frame is processed.
     */
    override suspend fun onFrame(frame: Frame) {
        if (job.isActive) {
            stateMachine.transition(Event.NewFrame(frame))
        }
    }

    /**
     * Turns each analyzed frame into a canny state, sends it to the view only when it changes,
     * logs it, and then refreshes the lighting level and debug output.
     */
    override suspend fun onFrameAnalyzed(
        frame: Frame,
        bitmap: Bitmap,
        faceFeatureResult: FaceFeature?
    ) {
        // A null analysis leaves all state and the view untouched.
        val cannyResult =
            lightingDetector
                .analyze(bitmap, faceFeatureResult)
                ?.let { lightingResult ->
                    if (faceFeatureResult != null && lightingResult.isPoseDependent()) {
                        // Without a pose, or when the config has no state for it, the detector's
                        // own result is kept. Otherwise the pose-derived canny state replaces it
                        // and the lighting values are kept.
                        val pose = faceFeatureResult.pose ?: return@let lightingResult
                        flashColorConfig.cannyStateFor(pose)
                            ?.let { cannyState -> FlashingResult(cannyState, lightingResult.lightingValues) }
                            ?: lightingResult
                    } else lightingResult
                }
                ?: return
        // For example, states A, A, B give two updates, A then B.
        if (cannyResult.cannyState == lastCannyResult?.cannyState) return
        lastCannyResult = cannyResult
        // While in ActiveState this event has no handler, so the view state is not changed during
        // flashing.
        stateMachine.transition(Event.NewCannyUI(GpaViewState(cannyResult.cannyState)))
        Logger.d(this, "GPA CannyState: ${cannyResult.cannyState}")
        logEvent(cannyResult.cannyState.eventName, cannyResult.lightingValues)
        launch {
            updateLightingLevel()
            emitDebugInfo()
        }
    }

    /**
     * Sends the level only when it has moved by more than 1e-7, and sends the flash state only
     * when the feature toggle is on.
     */
    private suspend fun updateLightingLevel() {
        val lightingLevel = lightingDetector.getLevel()
        if (!Doubles.nearlyEqual(lastLightingLevel, lightingLevel, 1e-7)) {
            gpaViewActions.emit(GpaViewAction.ViewLightingUpdate(lightingLevel))
            lastLightingLevel = lightingLevel
        }
        if (featureToggle.isEnabled.not()) return
        gpaViewActions.emit(GpaViewAction.ViewFlashState(lightingDetector.getFlashState()))
    }

    /**
     * Emits debug text only when the toggle is on and the detector returns some.
     */
    private suspend fun emitDebugInfo() {
        if (featureToggle.isEnabled.not()) return
        lightingDetector.getDebugInfo()?.let { lightingDetectorDebug.emit(it) }
    }

    /**
     * Switches the view to canny, signals the camera, and marks the session as flashing. It then
     * gives the manager the current camera and renderer FPS before the camera is put into flashing
     * state. flashing_start is logged only if a canny result already exists.
     */
    private suspend fun runFlashing() {
        Logger.d(this, "*** START FLASHING *** ${cameraFPS.value}")

        gpaViewActions.emit(GpaViewAction.ViewCanny)
        cameraActions.emit(CameraAction.CameraOpened)
        sessionStatus.startFlashing()

        flashingManager.updateFps(cameraFPS.value.fps.toFloat(), rendererFPS.value.fps.toFloat())

        lastCannyResult?.lightingValues
            ?.let { logEvent("flashing_start", it) }

        cameraActions.emit(CameraAction.FlashingState(true))
    }

    /**
     * Does nothing unless the session is running; otherwise it sets the view to idle and queues
     * the frame as a canny frame tagged with the next flash index.
     */
    internal suspend fun processCannyFrame(frame: Frame) {
        if (sessionStatus.isRunning().not()) return
        Logger.e(this, "GpaSession.processCannyFrame")

        gpaViewActions.emit(GpaViewAction.ViewIdle)

        encoderActions.emit(
            EncoderAction.EncodeFrame(frame, isCanny = true, flashingManager.nextFlashIndex())
        )
    }

    /**
     * Pending flashes are consumed here in ActiveState, and each one queues a frame for encoding
     * as a non-canny frame.
     */
    internal suspend fun processFlashingFrame(frame: Frame) {
        // Only frames for which a flash was requested are handled. The check and the decrement
        // are taken together, so two frames racing here cannot both use one pending flash.
        synchronized(pendingFlashes) {
            if (pendingFlashes.get() == 0) return
            pendingFlashes.decrementAndGet()
        }
        Logger.e(this, "GpaSession.processFlashingFrame")

        encoderActions.emit(
            EncoderAction.EncodeFrame(frame, isCanny = false, flashingManager.nextFlashIndex())
        )

        // Each flashing frame is passed to the capture stage after being queued for encoding.
        processFrameStage(frame, CAPTURE_STAGE)
    }

    /**
     * The machine starts in IdleState, and ActiveState is entered on the first flash.
     */
    sealed class State {

        object IdleState : State()

        object ActiveState : State()

        override fun toString() = "GPAState [${javaClass.simpleName}]"
    }

    sealed class Event {

        data class NewFrame(val frame: Frame) : Event()

        data class NewCannyUI(val gpaViewState: GpaViewState) : Event()

        object ResetEvent : Event()

        /**
         * progress is the step divided by flashingSteps; the other fields are passed through
         * unchanged to GpaViewFlash.
         */
        data class FlashWithColor(
            val color: Int,
            val progress: Float,
            val estimatedDurationMillis: Long,
            val fadeOutIfNeeded: Boolean
        ) : Event()

        override fun toString(): String {
            return "GPAEvent [${javaClass.simpleName}]"
        }
    }

    /**
     * Side effects attached to transitions; GpaTransitionListener carries them out.
     */
    sealed class Action {

        data class ProcessCannyFrame(val frame: Frame) : Action()

        data class ProcessFlashingFrame(val frame: Frame) : Action()

        data class SendView(val gpaViewState: GpaViewState) : Action()

        object TickAction : Action()

        data class FlashWithColor(val event: Event.FlashWithColor) : Action()

        override fun toString(): String {
            return "GPAAction [${javaClass.simpleName}]"
        }
    }

    /**
     * Records the lighting values with the current wall-clock time and detector info; the emit is
     * launched so callers do not suspend on the streamer.
     */
    private suspend fun logEvent(name: String, lightingValues: LightingValues) {
        val event = EventRecord(
            lightingValues,
            System.currentTimeMillis(),
            name,
            lightingDetector.getDetectorInfo()
        )
        launch { streamerAction.emit(StreamerAction.Record(event)) }
    }

    companion object
}
