package com.ixrerex.core.model

/**
 * Receives a running task's updates, then its result or its error.
 */
interface SubscriberWithUpdate<U, R> {
    fun onUpdate(update: U)
    /**
     * The result may be null; ExtractionScanPart still completes its part with it.
     */
    fun onResult(result: R?)
    fun onError(error: Throwable)
}

/**
 * Marks a callback that its caller runs on the main thread.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class InvokeOnUiThread
