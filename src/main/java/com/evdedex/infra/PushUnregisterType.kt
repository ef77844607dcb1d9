package com.evdedex.infra

/**
 * What a logout unregisters from push: nothing, the agent messages only, or everything.
 */
enum class PushUnregisterType {
    /**
     * Ordered from unregistering nothing to unregistering everything.
     */
    NONE,
    AGENT,
    ALL
}
