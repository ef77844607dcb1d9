package com.evdedex.lpappointmentscheduler

import com.evdedex.lpappointmentscheduler.models.AppointmentSlot

/**
 * Callbacks of the host, handed to LPAppointmentScheduler.initialize. Once these exist, removing
 * the scheduler fragment on close is the host's part.
 */
interface AppointmentSchedulerOperations {
    /**
     * Receives the appointment the user confirmed.
     */
    fun onAppointmentConfirmed(appointment: AppointmentSlot)

    fun onAppointmentSchedulerClosed()
}
