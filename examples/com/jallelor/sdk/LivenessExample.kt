/*
 * Drives a liveness check under Robolectric. JalleLor is pointed at a LivenessServer's url and
 * started, its screen is shown and then tapped, and the main looper is pumped until the listener
 * stores a result, which is then printed.
 */
package com.jallelor.sdk

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.jallelor.stubs.LivenessServer
import ixrerex.jallelor.getErrorCode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The host's part: starts the check against the stand-in server, taps the screen to flash, prints the result. */
@RunWith(RobolectricTestRunner::class)
class LivenessExample {
    @Test
    fun run() {
        LivenessServer().use { server ->
            var result: String? = null
            val sdk = JalleLor(RuntimeEnvironment.getApplication(), server.url, "example-token", object : JalleLor.Listener {
                override fun onPassed() { result = "passed" }
                override fun onFailed(reason: JalleLor.FailureReason) { result = "failed: $reason (code ${getErrorCode(reason)})" }
            })
            sdk.start()
            // A predicate that is never true makes pump simply run queued main-thread work for the
            // whole 1.5 s, so the screen exists before it is read.
            pump(1500) { false }
            println("screen before the flashes:\n${sdk.screen.text}")
            sdk.screen.performClick()
            pump(15000) { result != null }
            println("liveness result: $result")
        }
    }

    /**
     * Idles the main looper every 10 ms until done returns true or millis pass; done is checked
     * before each round, so a result already set ends the wait at once.
     */
    private fun pump(millis: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
