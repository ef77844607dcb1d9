/*
 * Times named connection steps: a start call stamps the monotonic clock under the step's name, and
 * the matching end call removes that stamp and logs the difference in milliseconds.
 */
package com.evdedex.messaging.model

import android.os.SystemClock
import com.evdedex.infra.log.LPLog
import java.util.concurrent.ConcurrentHashMap

/**
 * Times the connection steps and logs how long each took.
 */
object AmsConnectionAnalytics {
    private const val TAG = "AmsConnectionAnalytics"
    private val starts = ConcurrentHashMap<String, Long>()

    fun csdsTaskStart() = start("csds")
    fun csdsTaskEnd() = end("csds")
    fun concurrentTasksStart() = start("concurrentTasks")
    fun concurrentTasksEnd() = end("concurrentTasks")

    private fun start(step: String) {
        starts[step] = SystemClock.elapsedRealtime()
    }

    private fun end(step: String) {
        // An end with no pending start logs nothing, and a second start before the end restarts
        // the timing; for example, a start at 1000 and an end at 1250 logs 250 ms.
        starts.remove(step)?.let { LPLog.d(TAG, "$step took ${SystemClock.elapsedRealtime() - it} ms") }
    }
}
