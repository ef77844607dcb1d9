package com.evdedex.infra.log

/**
 * Log levels of the SDK; apiName is the level's external name.
 */
enum class LogLevel(val apiName: String) {
    ERROR("ERROR"),
    /**
     * The only level whose apiName differs from its name.
     */
    WARNING("WARN"),
    INFO("INFO"),
    DEBUG("DEBUG"),
    VERBOSE("VERBOSE")
}
