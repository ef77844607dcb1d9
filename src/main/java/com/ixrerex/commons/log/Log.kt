/*
 * Wraps android.util.Log: the overloads without a tag log under the fixed tag "Ixrerex", and the
 * others pass the caller's tag through unchanged. LogUtils sends request logging through the
 * untagged debug overload.
 */
package com.ixrerex.commons.log

object Log {
    private const val TAG = "Ixrerex"
    fun d(message: String) = android.util.Log.d(TAG, message)
    fun e(message: String, error: Throwable?) = android.util.Log.e(TAG, message, error)
    fun d(tag: String, message: String) = android.util.Log.d(tag, message)
    fun v(message: String) = android.util.Log.v(TAG, message)
    fun v(tag: String, message: String) = android.util.Log.v(tag, message)
    fun i(tag: String, message: String) = android.util.Log.i(tag, message)
    fun w(tag: String, message: String, error: Throwable? = null) = android.util.Log.w(tag, message, error)
    fun e(tag: String, message: String, error: Throwable?) = android.util.Log.e(tag, message, error)
    /**
     * Stack traces are logged at warning level, not error, under the fixed tag.
     */
    fun printStackTrace(error: Throwable) = android.util.Log.w(TAG, error)
    fun logThreadInfoWithMessage(message: String) = android.util.Log.v(TAG, "$message on ${Thread.currentThread().name}")
}

object LogUtils {
    fun logServerRequest(name: String, body: String) = Log.d("$name request: $body")
}
