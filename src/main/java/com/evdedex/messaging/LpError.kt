package com.evdedex.messaging

/**
 * Error kinds reported by the connection steps.
 */
enum class LpError {
    /**
     * A CSDS error makes Messaging.connect restart once before it reports the error.
     */
    UNKNOWN, CSDS, INVALID_CERTIFICATE, INVALID_SDK_VERSION
}
