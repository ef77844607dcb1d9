/*
 * Small helpers: a closeness test for doubles that is false on null, and log calls tagged by the
 * current log scope.
 */
package com.jallelor.sdk.utils

import android.util.Log
import com.jallelor.sdk.logging.LogScopes
import kotlin.math.abs

internal data class FpsValue(val fps: Int)

internal object Doubles {
    fun nearlyEqual(a: Double?, b: Double, tolerance: Double) = a != null && abs(a - b) <= tolerance
}

internal object Logger {
    /**
     * With scope name "scan", a LightingDetector logs under "scan/LightingDetector".
     */
    private fun tag(owner: Any) = (LogScopes.current()?.let { "$it/" } ?: "") + owner.javaClass.simpleName
    fun d(owner: Any, message: String) { Log.d(tag(owner), message) }
    fun e(owner: Any, message: String) { Log.e(tag(owner), message) }
}
