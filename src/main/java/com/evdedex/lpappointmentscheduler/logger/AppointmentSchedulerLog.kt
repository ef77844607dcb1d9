/*
 * Lets callers plug in their own sink for leveled log messages.
 */
package com.evdedex.lpappointmentscheduler.logger

interface AppointmentSchedulerLog {
    fun log(level: LogLevel, message: String)
}
