package com.ixrerex.commons.log

object Log {
    private const val TAG = "Ixrerex"
    fun d(message: String) = android.util.Log.d(TAG, message)
    fun e(message: String, error: Throwable?) = android.util.Log.e(TAG, message, error)
}

object LogUtils {
    fun logServerRequest(name: String, body: String) = Log.d("$name request: $body")
}
