package com.evdedex.infra.log

import android.util.Log
import com.evdedex.infra.errors.ErrorCode

/**
 * The SDK's logger: writes through android.util.Log.
 */
object LPLog {
    /**
     * The whole value is replaced, so not even its length shows.
     */
    private const val MASK = "********"

    /**
     * While true (the default), mask hides what it is given.
     */
    var isDataMaskingEnabled = true

    /**
     * Java callers also get a form without the throwable. A null throwable logs the message alone.
     */
    @JvmOverloads
    fun v(tag: String, message: String, throwable: Throwable? = null) {
        Log.v(tag, message, throwable)
    }

    @JvmOverloads
    fun d(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
    }

    @JvmOverloads
    fun i(tag: String, message: String, throwable: Throwable? = null) {
        Log.i(tag, message, throwable)
    }

    @JvmOverloads
    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    @JvmOverloads
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }

    @JvmOverloads
    fun e(tag: String, errorCode: ErrorCode, message: String, throwable: Throwable? = null) {
        // For example, it logs "ERR_00000054: message".
        Log.e(tag, "$errorCode: $message", throwable)
    }

    /**
     * Personal data to be logged: hidden unless data masking was turned off.
     */
    fun mask(value: Any?): String = if (isDataMaskingEnabled) MASK else value.toString()
}
