package com.evdedex.lp_structured_content.logger

/**
 * SCLogLevel represents the log levels of the structured content library
 */
enum class SCLogLevel(val apiName: String, val abbreviation: Char) {
    /**
     * The apiName for WARNING is "WARN", not the constant name.
     */
    ERROR("ERROR", 'E'),
    WARNING("WARN", 'W'),
    INFO("INFO", 'I'),
    DEBUG("DEBUG", 'D'),
    VERBOSE("VERBOSE", 'V')
}
