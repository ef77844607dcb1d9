package com.evdedex.infra

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evdedex.infra.managers.ConsumerManager

/**
 * The SDK's shared state: the application context, the consumer manager and main-thread posting.
 */
class Infra private constructor() {
    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var applicationContext: Context
        private set
    val consumerManager = ConsumerManager()

    fun init(context: Context) {
        // Keeps the application context, not an Activity, so the singleton holds no screen. It
        // falls back to context when that returns null.
        applicationContext = context.applicationContext ?: context
    }

    fun postOnMainThread(runnable: Runnable) {
        // Posts even when already on the main thread, so the runnable always runs later, never
        // inline.
        Handler(Looper.getMainLooper()).post(runnable)
    }

    companion object {
        @JvmStatic
        val instance = Infra()
    }
}
