/*
 * Shares one set of subscribers across the process; the four level methods differ only in the Log
 * call and the LogLevel they pass on.
 */
package com.evdedex.lpappointmentscheduler.logger

import android.util.Log

import java.util.concurrent.CopyOnWriteArraySet

/**
 * The scheduler's logger: writes each line to android.util.Log and hands it, as "tag: message",
 * to every subscribed AppointmentSchedulerLog.
 */
object LPAppointmentLog {
    /**
     * Adding the same subscriber twice keeps one entry, and iteration runs over a snapshot, so a
     * subscriber may remove itself while being notified.
     */
    private val subscriptions = CopyOnWriteArraySet<AppointmentSchedulerLog>()

    fun addSubscription(appointmentSchedulerLog: AppointmentSchedulerLog) {
        subscriptions.add(appointmentSchedulerLog)
    }

    fun removeSubscription(appointmentSchedulerLog: AppointmentSchedulerLog) {
        subscriptions.remove(appointmentSchedulerLog)
    }

    fun d(tag: String, message: String) {
        Log.d(tag, message)
        notify(LogLevel.DEBUG, tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
        notify(LogLevel.INFO, tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
        notify(LogLevel.WARNING, tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
        notify(LogLevel.ERROR, tag, message)
    }

    /**
     * Runs on the caller's thread, after the Log call.
     */
    private fun notify(level: LogLevel, tag: String, message: String) {
        subscriptions.forEach { it.log(level, "$tag: $message") }
    }
}
