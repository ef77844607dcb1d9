package com.ixrerex.core.model

/**
 * Receives a producer's updates, its result and its error.
 */
interface SubscriberWithUpdate<U, R> {
    fun onUpdate(update: U)
    fun onResult(result: R?)
    fun onError(error: Throwable)
}
