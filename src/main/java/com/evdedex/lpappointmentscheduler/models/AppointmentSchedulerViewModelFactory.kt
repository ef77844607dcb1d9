/*
 * Lets ViewModelProvider build an AppointmentSchedulerViewModel around the given
 * LPAppointmentInfo. Any other requested class makes create throw IllegalArgumentException.
 */
package com.evdedex.lpappointmentscheduler.models

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AppointmentSchedulerViewModelFactory(private val lpAppointmentInfo: LPAppointmentInfo) :
    ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(AppointmentSchedulerViewModel::class.java)) {
            // The unchecked cast holds because modelClass passed the isAssignableFrom check above.
            return AppointmentSchedulerViewModel(lpAppointmentInfo) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
