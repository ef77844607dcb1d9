package com.ixrerex.commons.log

object Log {
    private const val TAG = "Ixrerex"
    fun d(message: String) = android.util.Log.d(TAG, message)
    fun e(message: String, error: Throwable?) = android.util.Log.e(TAG, message, error)
    fun d(tag: String, message: String) = android.util.Log.d(tag, message)
    fun i(tag: String, message: String) = android.util.Log.i(tag, message)
    fun w(tag: String, message: String) = android.util.Log.w(tag, message)
    fun printStackTrace(error: Throwable) = android.util.Log.w(TAG, error)
}

object LogUtils {
    fun logServerRequest(name: String, body: String) = Log.d("$name request: $body")
}
