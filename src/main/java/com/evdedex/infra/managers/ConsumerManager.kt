package com.evdedex.infra.managers

import com.evdedex.infra.model.Consumer

/**
 * Holds the consumer the SDK is signed in as, if any.
 */
class ConsumerManager {
    enum class AuthState {
        NOT_AUTHENTICATED,
        AUTHENTICATING,
        AUTHENTICATED
    }

    /**
     * Null means no consumer is signed in; hasActiveConsumer tests only this.
     */
    var activeConsumer: Consumer? = null

    fun hasActiveConsumer(): Boolean = activeConsumer != null
}
