/*
 * Tests GpaSession's frame handling and state machine directly, with every input and output a flow
 * the test owns. Replaying flows keep up to 20 emissions, so assertions read replayCache instead
 * of collecting. The same streamer flow is passed in two positions, so events() sees records from
 * either. The Unconfined dispatcher runs session work on the calling thread, letting assertions
 * follow calls immediately. The session is stopped after each test.
 */
package com.jallelor.sdk.gpa

import android.content.Context
import android.graphics.Color
import com.jallelor.sdk.camera.CameraInfo
import com.jallelor.sdk.canny.CannyState
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.face.model.Pose
import com.jallelor.sdk.features.FeatureToggle
import com.jallelor.sdk.pipeline.EncoderAction
import com.jallelor.sdk.pipeline.FaceDetector
import com.jallelor.sdk.pipeline.GpaViewAction
import com.jallelor.sdk.pipeline.GpaViewEvent
import com.jallelor.sdk.pipeline.GpaViewFlash
import com.jallelor.sdk.pipeline.GpaViewState
import com.jallelor.sdk.pipeline.LightingDetector
import com.jallelor.sdk.pipeline.StreamerAction
import com.jallelor.sdk.utils.FpsValue
import com.jallelor.stubs.FrontCamera
import com.tinder.StateMachine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GpaSessionTest {
    private val context = RuntimeEnvironment.getApplication()
    private val encoder = MutableSharedFlow<EncoderAction>(replay = 20)
    private val actions = MutableSharedFlow<GpaViewAction>(replay = 20)
    private val streamer = MutableSharedFlow<StreamerAction>(replay = 20)
    private val flashes = MutableSharedFlow<GpaViewFlash>(replay = 20)
    private val debug = MutableSharedFlow<String>(replay = 20)
    private val viewState = MutableStateFlow(GpaViewState(CannyState.NO_FACE))
    private val viewEvents = MutableSharedFlow<GpaViewEvent>()
    /**
     * The claim lists four flash colours, so flash progress moves in quarters.
     */
    private val session = GpaSession(
        context, SessionOptions(), CameraInfo(64, 48, 10),
        ClaimResponse("c", listOf(Color.RED, Color.GREEN, Color.BLUE, Color.RED), List(4) { 300 }),
        LightingDetector(), FaceDetector(), streamer, viewState, viewEvents, actions, flashes,
        MutableStateFlow(FpsValue(10)), MutableStateFlow(FpsValue(60)), MutableSharedFlow(replay = 20), MutableStateFlow(0),
        MutableStateFlow(null), MutableSharedFlow(), encoder, streamer, MutableStateFlow(null), debug, MutableSharedFlow(),
        Dispatchers.Unconfined
    )
    private val frame = FrontCamera().render(0, Color.BLACK)
    /**
     * A face detected on a black rendered frame; later steps vary its pose through copy.
     */
    private val face = FaceDetector().detect(frame.bitmap)!!

    /**
     * Names of the recorded events in emission order, taken from the streamer's replay cache.
     */
    private fun events() = streamer.replayCache.filterIsInstance<StreamerAction.Record>().map { it.event.name }

    @After
    fun stop() = session.stop()

    @Test
    fun cannyResultsUpdateTheViewOnlyOnStateChanges() = runBlocking {
        // The same frame twice yields one event and one lighting update, because output is sent
        // only when the state changes.
        session.onFrameAnalyzed(frame, frame.bitmap, face)
        session.onFrameAnalyzed(frame, frame.bitmap, face)
        assertEquals(listOf("lighting_good"), events())
        assertEquals(CannyState.GOOD, viewState.value.cannyState)
        val level = (actions.replayCache.single() as GpaViewAction.ViewLightingUpdate).level
        assertTrue(level > 0.2 && level < 0.85)
        // A turned face overrides the pose-dependent result; the level has not moved, so it is not resent.
        context.getSharedPreferences(FeatureToggle.PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(FeatureToggle.FLASH_STATE_DEBUG, true).commit()
        // The debug toggle is committed synchronously before this frame, so the misaligned frame
        // also emits one debug string alongside a ViewFlashState.
        session.onFrameAnalyzed(frame, frame.bitmap, face.copy(pose = Pose(30f, 0f)))
        assertEquals(CannyState.MISALIGNED, viewState.value.cannyState)
        assertTrue(actions.replayCache.drop(1).single() is GpaViewAction.ViewFlashState)
        assertEquals(1, debug.replayCache.size)
        // With no pose the detector's own result stands.
        session.onFrameAnalyzed(frame, frame.bitmap, face.copy(pose = null))
        assertEquals(listOf("lighting_good", "face_misaligned", "lighting_good"), events())
    }

    @Test
    fun framesAreEncodedOnlyWhileRunningAndForRequestedFlashes() = runBlocking {
        // Before sessionStatus.start nothing is encoded. Once the session runs, a canny frame is
        // encoded as EncodeFrame(frame, true, 0).
        session.processCannyFrame(frame)
        assertEquals(0, encoder.replayCache.size)
        session.sessionStatus.start()
        session.processCannyFrame(frame)
        assertEquals(EncoderAction.EncodeFrame(frame, true, 0), encoder.replayCache.single())
        // No flash has been requested, so the flashing frame adds nothing. After stop, onFrame
        // adds nothing either, leaving a single encode.
        session.processFlashingFrame(frame)
        session.stop()
        session.onFrame(frame)
        assertEquals(1, encoder.replayCache.size)
    }

    @Test
    fun tickNullAndInvalidTransitionsDoNothing() = runBlocking {
        // A minimal machine with only IdleState checks two cases in GpaTransitionListener: a
        // TickAction from a non-transition, and a non-transition without an action.
        val machine = StateMachine.create<GpaSession.State, GpaSession.Event, GpaSession.Action> {
            initialState(GpaSession.State.IdleState)
            state<GpaSession.State.IdleState> {
                on<GpaSession.Event.ResetEvent> { dontTransition(GpaSession.Action.TickAction) }
                on<GpaSession.Event.NewFrame> { dontTransition() }
            }
            onTransition(GpaTransitionListener(this, session))
        }
        machine.transition(GpaSession.Event.ResetEvent)
        machine.transition(GpaSession.Event.NewFrame(frame))
        assertTrue(encoder.replayCache.isEmpty() && actions.replayCache.isEmpty() && flashes.replayCache.isEmpty())
        // The first flash moves the machine to Active, where a new canny view is no valid event.
        viewEvents.emit(GpaViewEvent.Start)
        // Waits up to 3 seconds of real time for the session's own flow to emit the first flash,
        // whose progress is 0.25.
        val end = System.currentTimeMillis() + 3000
        while (flashes.replayCache.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(0.25f, flashes.replayCache.first().progress)
        // The frame is still analysed and its event recorded, but the view keeps NO_FACE because
        // Active rejects the canny update.
        session.onFrameAnalyzed(frame, frame.bitmap, face)
        assertEquals(listOf("lighting_good"), events())
        assertEquals(CannyState.NO_FACE, viewState.value.cannyState)
    }
}
