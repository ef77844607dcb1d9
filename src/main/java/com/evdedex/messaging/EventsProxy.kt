package com.evdedex.messaging

/**
 * Receives the connection's errors; the host sets its own on Messaging.
 */
interface EventsProxy {
    /**
     * Messaging.connect calls this for every connection failure that is not retried.
     */
    fun onError(type: TaskType, message: String?)

    /**
     * Messaging.connect calls this only for INVALID_CERTIFICATE.
     */
    fun onError(error: LpError, message: String?)
}
