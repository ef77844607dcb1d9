/*
 * Log severities, each with an API name and a one-letter abbreviation.
 */
package com.evdedex.lpappointmentscheduler.logger

enum class LogLevel(val apiName: String, val abbreviation: Char) {
    ERROR("ERROR", 'E'),

    WARNING("WARN", 'W'),

    INFO("INFO", 'I'),

    DEBUG("DEBUG", 'D'),

    VERBOSE("VERBOSE", 'V')
}
