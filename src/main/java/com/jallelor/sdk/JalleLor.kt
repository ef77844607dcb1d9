/*
 * Runs one liveness session and reports its verdict once. start subscribes the UI collectors,
 * redraws the screen from the view model, and posts /claim on an IO coroutine. run then wires a
 * GpaSession to shared flows and sends its events, half-second sensor samples and encoded frames
 * to /record. Once it has encoded as many non-canny frames as the claim has flash steps, it posts
 * /verdict. report stops the session and sensors, shows the result, calls the listener on the main
 * thread and cancels the scope, so an instance serves one session.
 */
package com.jallelor.sdk

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.TextView
import com.jallelor.sdk.canny.CannyState
import com.jallelor.sdk.claim.ClaimResponse
import com.jallelor.sdk.gpa.GpaSession
import com.jallelor.sdk.gpa.SensorReading
import com.jallelor.sdk.gpa.SensorSample
import com.jallelor.sdk.gpa.SessionOptions
import com.jallelor.sdk.impl.ui.GpaActionCollector
import com.jallelor.sdk.impl.ui.GpaStateCollector
import com.jallelor.sdk.impl.ui.LaActionCollector
import com.jallelor.sdk.impl.ui.LaStateCollector
import com.jallelor.sdk.impl.ui.UiViewModel
import com.jallelor.sdk.cameray.Orientation
import com.jallelor.sdk.pipeline.EncoderAction
import com.jallelor.sdk.pipeline.FaceDetector
import com.jallelor.sdk.pipeline.GpaViewAction
import com.jallelor.sdk.pipeline.GpaViewFlash
import com.jallelor.sdk.pipeline.GpaViewState
import com.jallelor.sdk.pipeline.LightingDetector
import com.jallelor.sdk.pipeline.StreamerAction
import com.jallelor.sdk.uistate.LaViewAction
import com.jallelor.sdk.uistate.LaViewState
import com.jallelor.sdk.utils.FpsValue
import com.jallelor.sdk.utils.Logger
import com.jallelor.stubs.FrontCamera
import com.jallelor.stubs.MotionSensors
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The liveness check. [start] gets a claim from the server at [serverUrl], runs the flashing session
 * on the camera's frames, shows it on [screen] (tap it to start the flashes) and reports the
 * server's verdict to the listener on the main thread.
 */
class JalleLor @JvmOverloads constructor(
    private val context: Context,
    private val serverUrl: String,
    private val token: String,
    private val listener: Listener,
    private val camera: FrontCamera = FrontCamera(),
    private val sensors: MotionSensors = MotionSensors()
) {
    /**
     * A verdict's reason is matched to these names exactly; a reason with no match, and any
     * uncaught failure of the session, becomes UNKNOWN.
     */
    enum class FailureReason {
        TOO_MUCH_MOVEMENT, TOO_BRIGHT, TOO_DARK, MISALIGNED_FACE, EYES_CLOSED, FACE_TOO_FAR,
        FACE_TOO_CLOSE, SUNGLASSES, OBSCURED_FACE, USER_TIMEOUT, NOT_SUPPORTED, UNKNOWN
    }

    interface Listener {
        fun onPassed()
        fun onFailed(reason: FailureReason)
    }

    /**
     * Guards report so the listener is called at most once, whether the verdict or the exception
     * handler gets there first.
     */
    private val reported = AtomicBoolean()
    /**
     * The SupervisorJob keeps one failed coroutine, such as a collector whose post throws, from
     * cancelling the others; the handler turns that failure into an UNKNOWN report.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("JalleLor") +
        CoroutineExceptionHandler { _, e -> Logger.e(this, "session failed: $e"); scope.launch { report(FailureReason.UNKNOWN) } })
    internal val viewModel = UiViewModel()
    private val laState = MutableStateFlow<LaViewState?>(null)
    private val laActions = MutableSharedFlow<LaViewAction>()
    internal var session: GpaSession? = null
    /**
     * Tapping the screen asks the view model to start the flashes.
     */
    val screen = TextView(context).apply { setTextColor(Color.WHITE); setOnClickListener { viewModel.startFlashing() } }

    fun start() {
        // Collectors are subscribed before any state is produced; collect starts them
        // undispatched, so they are listening when start returns.
        collect(laState, LaStateCollector(scope, viewModel))
        collect(laActions, LaActionCollector(scope, viewModel))
        scope.launch(Dispatchers.Main) {
            // Redraws on each change of the five flows: the background takes the current flash
            // colour or black, and the text lists the non-null items, e.g. a flash at progress
            // 0.42 adds the line "42 %" and a result without reason adds "passed".
            combine(viewModel.flash, viewModel.cannyState, viewModel.lightingLevel, viewModel.laState, viewModel.result) { flash, canny, level, la, result ->
                screen.setBackgroundColor(flash?.color ?: Color.BLACK)
                screen.text = listOfNotNull(la, canny, level?.let { "light %.2f".format(it) },
                    flash?.let { "${(it.progress * 100).toInt()} %" }, result?.let { it.reason ?: "passed" }).joinToString("\n")
            }.collect {}
        }
        // Claiming and the session start on the IO dispatcher; a failed claim reaches the
        // exception handler.
        scope.launch { run(claim()) }
    }

    /**
     * Stopping does not call the listener, and once the scope is cancelled a later start launches
     * nothing.
     */
    fun stop() {
        session?.stop()
        sensors.stop()
        scope.cancel()
    }

    private suspend fun claim(): ClaimResponse {
        laState.value = LaViewState.CLAIMING
        val claim = post("/claim", JSONObject().put("token", token))
        // Reads a JSON array of numbers into a list; a missing field throws a JSONException, which
        // fails the claim.
        fun ints(name: String) = claim.getJSONArray(name).let { a -> List(a.length()) { a.getInt(it) } }
        return ClaimResponse(claim.getString("claimToken"), ints("flashSteps"), ints("flashDurations"))
    }

    private fun run(claim: ClaimResponse) {
        val streamer = MutableSharedFlow<StreamerAction>()
        val encoder = MutableSharedFlow<EncoderAction>()
        val gpaViewState = MutableStateFlow(GpaViewState(CannyState.NO_FACE))
        val gpaViewActions = MutableSharedFlow<GpaViewAction>()
        val flashes = MutableSharedFlow<GpaViewFlash>()
        val debug = MutableSharedFlow<String>()
        val landscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // All collectors are subscribed before the session starts, so nothing it emits on these
        // shared flows is dropped for lack of a subscriber.
        collect(gpaViewState, GpaStateCollector(scope, viewModel))
        collect(gpaViewActions, GpaActionCollector(scope, viewModel))
        collect(flashes) { viewModel.flash.value = it }
        collect(debug) { Logger.d(this, it) }
        // Both the session and sampleSensors emit on this flow; each action is sent to /record as
        // it arrives.
        collect(streamer) { send(claim, it) }
        // Counts encoded non-canny frames and is touched only inside the encoder collector, which
        // handles one action at a time; e.g. with four flash steps the fourth such frame triggers
        // the verdict.
        var flashFrames = 0
        collect(encoder) {
            // Actions other than EncodeFrame are ignored.
            if (it !is EncoderAction.EncodeFrame) return@collect
            post("/record", JSONObject().put("claim", claim.claimToken).put("kind", "frame")
                .put("canny", it.isCanny).put("flash", it.flashIndex).put("rgb", encode(it.frame.bitmap)))
            if (!it.isCanny && ++flashFrames == claim.flashSteps.size) verdict(claim)
        }
        // The fps flows start at the camera's rate and RENDERER_FPS, and the orientation is taken
        // once from the current configuration.
        val gpa = GpaSession(
            context, SessionOptions(), camera.info, claim, LightingDetector(), FaceDetector(), streamer,
            gpaViewState, viewModel.viewEvents, gpaViewActions, flashes,
            MutableStateFlow(FpsValue(camera.info.fps)), MutableStateFlow(FpsValue(RENDERER_FPS)), MutableSharedFlow(),
            MutableStateFlow(0), MutableStateFlow(if (landscape) Orientation.LANDSCAPE else Orientation.PORTRAIT),
            MutableSharedFlow(), encoder, streamer, MutableStateFlow<Bitmap?>(null), debug, MutableSharedFlow()
        )
        session = gpa
        // The sensors run until report or stop, and the sampling loop runs until the scope is
        // cancelled.
        sampleSensors(streamer)
        laState.value = LaViewState.CAPTURING
        // The camera gets a callback that returns the colour currently flashed, or black when no
        // flash is shown.
        gpa.start(camera.frames { viewModel.flash.value?.color ?: Color.BLACK })
    }

    /** Motion readings are gathered into one SensorSample per half second: each sensor's mean and count. */
    private fun sampleSensors(streamer: MutableSharedFlow<StreamerAction>) {
        // Shared between the sensor callback's thread and the sampling coroutine, so both touch it
        // only under its lock.
        val readings = ArrayList<Triple<Int, Long, FloatArray>>()
        sensors.start { type, time, values -> synchronized(readings) { readings += Triple(type, time, values) } }
        scope.launch {
            var id = 0
            while (true) {
                delay(SAMPLE_MILLIS)
                // Copies and clears in one locked step, so a reading that arrives meanwhile lands
                // in the next batch.
                val batch = synchronized(readings) { readings.toList().also { readings.clear() } }
                // An empty half second emits nothing and does not advance the sample id.
                if (batch.isEmpty()) continue
                val byType = batch.groupBy { it.first }
                // Per sensor type, the mean of each of the first three values; e.g. readings (1,
                // 2, 3) and (3, 4, 5) give (2, 3, 4) with a count of 2.
                val means = byType.mapValues { (_, r) -> FloatArray(3) { i -> r.map { it.third[i] }.average().toFloat() } }
                // The sample spans the first to the last reading in arrival order.
                streamer.emit(StreamerAction.Sensors(SensorSample(id++, batch.first().second, batch.last().second,
                    means.mapValues { (_, m) -> SensorReading(m[0], m[1], m[2]) }, byType.mapValues { it.value.size })))
            }
        }
    }

    private fun send(claim: ClaimResponse, action: StreamerAction) {
        val body = JSONObject().put("claim", claim.claimToken)
        // Events carry their detector info and lighting values; sensor samples carry each type's
        // mean as [x, y, z] and its count, keyed by the sensor type as a string.
        when (action) {
            is StreamerAction.Record -> action.event.let { e ->
                body.put("kind", "event").put("name", e.name).put("time", e.timestampMs).put("detector", e.detectorInfo)
                    .put("luma", e.lightingValues.luma).put("rgb", JSONArray(listOf(e.lightingValues.red, e.lightingValues.green, e.lightingValues.blue)))
            }
            is StreamerAction.Sensors -> action.sample.let { s ->
                body.put("kind", "sensors").put("id", s.id).put("first", s.firstTimeStampMs).put("last", s.lastTimeStampMs)
                    .put("data", JSONObject(s.sensorData.entries.associate { (k, r) -> "$k" to JSONArray(listOf(r.x, r.y, r.z)) }))
                    .put("counts", JSONObject(s.sampleCountDebug.mapKeys { "${it.key}" }))
            }
        }
        // The POST blocks the coroutine's thread; a failure throws and reaches the exception
        // handler.
        post("/record", body)
    }

    private suspend fun verdict(claim: ClaimResponse) {
        laState.value = LaViewState.VERIFYING
        val verdict = post("/verdict", JSONObject().put("claim", claim.claimToken))
        // A passed verdict reports null, which becomes onPassed; otherwise the reason field picks
        // the FailureReason.
        report(if (verdict.getBoolean("passed")) null
        else FailureReason.entries.firstOrNull { it.name == verdict.optString("reason") } ?: FailureReason.UNKNOWN)
    }

    private suspend fun report(reason: FailureReason?) {
        // Only the first caller proceeds; later verdicts or failures are ignored.
        if (!reported.compareAndSet(false, true)) return
        session?.stop()
        sensors.stop()
        laActions.emit(LaViewAction.ShowResult(reason == null, reason))
        // The collector hands the result to the screen on the main thread: wait for it before the scope goes.
        viewModel.result.first { it != null }
        // The listener is called on the main thread.
        withContext(Dispatchers.Main) { if (reason == null) listener.onPassed() else listener.onFailed(reason) }
        // Cancelled last, after the listener has been told; this ends every collector and the
        // sampling loop.
        scope.cancel()
    }

    /** A frame as 8 x 8 cells of mean red, green, blue bytes, in Base64. */
    private fun encode(bitmap: Bitmap): String {
        val w = bitmap.width
        val h = bitmap.height
        // All pixels, row by row, as ARGB ints.
        val px = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
        val sums = LongArray(CELLS * 3)
        val counts = IntArray(CELLS)
        px.forEachIndexed { i, c ->
            val cell = i / w * 8 / h * 8 + i % w * 8 / w
            sums[cell * 3] += Color.red(c).toLong(); sums[cell * 3 + 1] += Color.green(c).toLong(); sums[cell * 3 + 2] += Color.blue(c).toLong()
            counts[cell]++
        }
        // Each channel sum is divided by its cell's pixel count, at least 1 so an empty cell gives
        // 0, and kept in the low 8 bits of a byte; the 192 bytes are then encoded.
        return Base64.getEncoder().encodeToString(ByteArray(CELLS * 3) { (sums[it] / counts[it / 3].coerceAtLeast(1)).toInt().toByte() })
    }

    /**
     * Blocking; any status other than 200 throws an IOException naming the path, and the answer
     * must be a JSON object.
     */
    private fun post(path: String, body: JSONObject): JSONObject {
        val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("$path: HTTP ${connection.responseCode}")
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    private fun <T> collect(flow: Flow<T>, collector: FlowCollector<T>) {
        // UNDISPATCHED runs the coroutine at once up to its first suspension, so the flow is
        // already being collected when this returns.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { flow.collect(collector) }
    }

    /**
     * SAMPLE_MILLIS is the sensor batching period, and CELLS is the 8 x 8 grid of encode.
     */
    private companion object {
        const val RENDERER_FPS = 60
        const val SAMPLE_MILLIS = 500L
        const val CELLS = 64
    }
}
