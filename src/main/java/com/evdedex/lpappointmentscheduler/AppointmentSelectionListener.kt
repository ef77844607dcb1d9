/*
 * Callback notified with the AppointmentSlot that a user picks.
 */
package com.evdedex.lpappointmentscheduler

import com.evdedex.lpappointmentscheduler.models.AppointmentSlot

interface AppointmentSelectionListener {
    fun onAppointmentSelected(appointment: AppointmentSlot)
}
