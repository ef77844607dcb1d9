/*
 * Runs a full liveness check of JalleLor against a local liveness server and a front camera
 * object, driving the SDK through the main looper. check starts the SDK, waits for a lighting
 * level and subscribes to the session's flash flow. It then clicks the screen and waits for both
 * the listener outcome and the view model's result. The tests compare what the server recorded
 * with what the SDK emitted. pumpMain is shared with other tests of the package.
 */
package com.jallelor.sdk

import android.os.Looper
import com.jallelor.sdk.pipeline.GpaViewFlash
import com.jallelor.sdk.uistate.LaViewAction
import com.jallelor.sdk.uistate.LaViewState
import com.jallelor.stubs.FrontCamera
import com.jallelor.stubs.LivenessServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] or [millis] have passed. */
internal fun pumpMain(millis: Long, done: () -> Boolean) {
    // Returns quietly on timeout instead of asserting, leaving callers to check the outcome. idle
    // runs only tasks already due, and the 5 ms sleep gives other threads time.
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
class JalleLorTest {
    private val server = LivenessServer()
    private var result: String? = null
    private val flashes = mutableListOf<GpaViewFlash>()

    @After
    fun close() = server.close()

    private fun check(camera: FrontCamera): JalleLor {
        val sdk = JalleLor(RuntimeEnvironment.getApplication(), server.url, "t", object : JalleLor.Listener {
            override fun onPassed() { result = "passed" }
            override fun onFailed(reason: JalleLor.FailureReason) { result = reason.name }
        }, camera)
        sdk.start()
        pumpMain(5000) { sdk.viewModel.lightingLevel.value != null }
        // The unconfined collector appends each flash on the emitting thread as it is emitted,
        // with no dispatch step in between.
        CoroutineScope(Dispatchers.Unconfined).launch { sdk.session!!.gpaViewFlashWithColor.collect { flashes += it } }
        sdk.screen.performClick()
        pumpMain(15000) { result != null && sdk.viewModel.result.value != null }
        return sdk
    }

    @Test
    fun passingSessionFlashesEveryStepStreamsSensorsAndShowsTheResult() {
        val sdk = check(FrontCamera())
        assertEquals("passed", result)
        val session = server.sessions.values.single()
        assertEquals(session.steps, flashes.map { it.color })
        // Four flashes report progress in quarters: 0.25, 0.5, 0.75, 1.
        assertEquals(listOf(0.25f, 0.5f, 0.75f, 1f), flashes.map { it.progress })
        // Idle encodes canny frames until the first flash; then only one frame per requested flash.
        val kinds = session.frames.map { if (it.getBoolean("canny")) -1 else it.getInt("flash") }
        assertEquals(listOf(0, 1, 2, 3), kinds.dropWhile { it == -1 })
        assertTrue(kinds.first() == -1)
        assertTrue(session.events.any { it.getString("name") == "lighting_good" })
        // LA states and actions reached the screen's model.
        assertEquals(LaViewState.VERIFYING, sdk.viewModel.laState.value)
        assertEquals(LaViewAction.ShowResult(true, null), sdk.viewModel.result.value)
        // Motion readings went out as samples of both sensors.
        val sample = session.sensors.first().getJSONObject("counts")
        assertTrue(sample.getInt("1") > 0 && sample.getInt("4") > 0)
    }

    @Test
    fun darkSessionFailsWithItsReason() {
        // An ambient level of 0.05 makes the check fail as TOO_DARK. The failure is reported both
        // to the listener and as the view model's result.
        val sdk = check(FrontCamera(ambient = 0.05f))
        assertEquals("TOO_DARK", result)
        assertEquals(LaViewAction.ShowResult(false, JalleLor.FailureReason.TOO_DARK), sdk.viewModel.result.value)
    }
}
